/*
 * Bundles a session and its order for a provider's callback handling.
 */
package run.halo.app.ecommerce.payment;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentCallbackContext(PaymentSession session, Order order) {
}
