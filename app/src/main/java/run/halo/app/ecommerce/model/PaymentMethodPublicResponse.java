package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * What a client may see of a payment method: no configuration.
 */
public record PaymentMethodPublicResponse(Long id, String name, String description,
                                          String provider) {

    public static PaymentMethodPublicResponse from(PaymentMethod method) {
        return new PaymentMethodPublicResponse(method.getId(), method.getName(),
            method.getDescription(), method.getProvider());
    }
}
