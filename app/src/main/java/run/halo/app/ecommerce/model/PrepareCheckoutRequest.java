/*
 * Request that CheckoutService.createContext verifies; validation requires a source, at least one
 * valid item, and a positive address id when one is given.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record PrepareCheckoutRequest(
    @NotNull CheckoutSource source,
    @Nullable @Positive Long selectedAddressId,
    @NotEmpty List<@Valid CheckoutItemPayload> items
) {
}
