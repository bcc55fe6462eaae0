/*
 * Bundles a payment session with its payment method for a provider's reconciliation.
 */
package run.halo.app.ecommerce.payment;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentQueryContext(PaymentSession session, PaymentMethod paymentMethod) {
}
