/*
 * Checkout state returned to the client: the context's fields with items as responses, plus the
 * payment methods available.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

@Builder
public record CheckoutContextResponse(
    String id,
    List<CheckoutItemResponse> items,
    Boolean isShippingRequired,
    CheckoutSource source,
    Long selectedAddressId,
    UserAddressUpsertRequest userAddress,
    CheckoutContext.CalculateResult calculateResult,
    Long salesChannelId,
    List<PaymentMethodPublicResponse> availablePaymentMethods
) {
}
