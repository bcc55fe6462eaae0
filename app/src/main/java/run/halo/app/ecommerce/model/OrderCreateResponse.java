package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

/**
 * paymentSessionId is null when no payment method was chosen.
 */
public record OrderCreateResponse(Long orderId, String orderCode, BigDecimal payableAmount,
                                  Long paymentSessionId) {
}
