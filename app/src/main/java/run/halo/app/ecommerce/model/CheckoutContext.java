/*
 * State of one checkout, identified by id. It holds the source and verified items, whether
 * shipping is needed, the selected or entered address, notes, the payment method, the sales
 * channel and the calculated amount.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckoutContext {

    private String id;

    private CheckoutSource source;

    private List<VerifiedCheckoutItem> items;

    private Boolean isShippingRequired;

    private Long selectedAddressId;

    private UserAddressUpsertRequest userAddress;

    private Boolean saveAsNewAddress;

    private String customerNotes;

    private Long selectedPaymentMethodId;

    private Long salesChannelId;

    private CalculateResult calculateResult;

    @Data
    @Builder
    public static class CalculateResult {

        /**
         * Sum of price times quantity over the items.
         */
        private BigDecimal payableAmount;
    }
}
