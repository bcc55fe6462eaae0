/*
 * Shared behaviour for manual payment methods: they offer only the PC web scene, report every
 * platform as supported, and settle a payment through a form callback. The callback reads
 * outTradeNo from the posted form data and requires the context's session to be PENDING. It then
 * marks the session AUTHORIZED with that trade number and redirects the buyer to the order page.
 * Closing and reconciling complete empty here, leaving the callback as the step that moves a
 * session forward.
 */
package run.halo.app.ecommerce.payment;

import java.net.URI;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;

/**
 * Base implementation with common manual payment logic.
 */
abstract class AbstractManualPaymentProvider implements PaymentMethodProvider {

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB);
    }

    @Override
    public Mono<Boolean> platformSupported(ServerWebExchange exchange) {
        // Manual payments support all platforms
        return Mono.just(true);
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        // Extract parameters from form data
        return exchange.getFormData()
            .flatMap(formData -> {
                String outTradeNo = formData.getFirst("outTradeNo");
                // hasText rejects null, empty and whitespace-only values, failing with a
                // BadRequestException before the session is touched.
                if (!StringUtils.hasText(outTradeNo)) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.manualPayment.missingOutTradeNo", null,
                        "Missing outTradeNo in callback"));
                }

                PaymentSession session = context.session();

                // Validate session is pending
                if (!PaymentSession.PaymentSessionStatus.PENDING.equals(session.getStatus())) {
                    // Checked before any change, so a repeated or late callback on a non-pending
                    // session errors instead of overwriting its trade number and status.
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.manualPayment.sessionNotPending", null,
                        "Payment session is not pending"));
                }

                // Update session with gateway trade number and authorize
                session.setGatewayTradeNo(outTradeNo);
                // Both changes are made in memory on the context's session object; nothing in this
                // method saves it.
                session.setStatus(PaymentSession.PaymentSessionStatus.AUTHORIZED);
                // Return 302 redirect to order details page
                String location = "/uc/shop/orders/" + context.order().getOrderCode();
                // Returns 302 Found; for example, order code A100 gives Location
                // /uc/shop/orders/A100.
                return ServerResponse.status(HttpStatus.FOUND)
                    .location(URI.create(location))
                    .build();
            });
    }

    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod paymentMethod) {
        // Manual payments don't support remote session cancellation.
        return Mono.empty();
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        // Manual payments are confirmed via callback; no automatic reconciliation.
        return Mono.empty();
    }
}
