/*
 * Carries a mini program checkout submission: source, line items, an existing address id or new
 * address details, notes, payment method and the payable amount the client expects, with
 * validation on ids, note length and nested payloads.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;

public record MpCheckoutSubmitRequest(
    @NotNull CheckoutSource source,
    List<@Valid CheckoutItemPayload> items,
    @Nullable @Positive Long selectedAddressId,
    @Nullable @Size(max = 500) String customerNotes,
    @Nullable @Valid UserAddressUpsertRequest userAddress,
    Boolean saveAsNewAddress,
    @Nullable @Positive Long selectedPaymentMethodId,
    @Nullable BigDecimal expectedPayableAmount
) {

}
