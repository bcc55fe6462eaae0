package run.halo.app.ecommerce.payment;

import java.util.List;

import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * A way to pay. Providers are beans, and a PaymentMethod names its provider by bean name.
 */
public interface PaymentMethodProvider {

    List<PaymentScene> getSupportedScenes();

    /**
     * Whether the client of this request can pay this way.
     */
    Mono<Boolean> platformSupported(ServerWebExchange exchange);

    /**
     * Updates the context's session from the gateway's callback and answers the gateway.
     */
    Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange);

    Mono<Void> closePayment(PaymentSession session, PaymentMethod paymentMethod);

    Mono<Void> reconcilePayment(PaymentQueryContext context);
}
