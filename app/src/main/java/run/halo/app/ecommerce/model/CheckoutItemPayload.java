package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import org.jspecify.annotations.Nullable;

/**
 * cartItemId names the customer's cart line when the source is CART.
 */
public record CheckoutItemPayload(
    @NotNull @Positive Long productVariantId,
    @NotNull @Positive Integer quantity,
    @Nullable @Positive Long cartItemId,
    @Nullable Long selectedShippingRateId
) {
}
