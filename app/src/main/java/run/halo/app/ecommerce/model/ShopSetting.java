package run.halo.app.ecommerce.model;

/**
 * The shop settings group "shop": what clients may see of the shop.
 */
public record ShopSetting(String name, String logo, String description, String currency) {

    public static final String GROUP = "shop";

    public ShopSetting toUcResponse() {
        return new ShopSetting(name, logo, description, currency);
    }
}
