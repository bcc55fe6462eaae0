package run.halo.app.ecommerce.payment;

import org.springframework.stereotype.Component;

/**
 * Payment confirmed by hand through the callback, under the provider name "manual".
 */
@Component("manual")
class ManualPaymentProvider extends AbstractManualPaymentProvider {
}
