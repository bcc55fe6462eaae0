/*
 * One checkout line as returned: variant, product, quantity, shipping rate and price.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

@Builder
public record CheckoutItemResponse(
    ProductVariantResponse productVariant,
    ProductResponse product,
    Integer quantity,
    Long selectedShippingRateId,
    BigDecimal price
) {
}
