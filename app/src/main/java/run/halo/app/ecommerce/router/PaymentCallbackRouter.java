/*
 * Handles a payment gateway's POST to a session's callback. It loads the session, then its order
 * and payment method together, picks the provider bean whose name the method stores, and lets that
 * provider update the session and build the reply for the gateway. The session is then saved; only
 * when its status has become AUTHORIZED is the order marked PAID and each of its items delivered
 * in turn through the first handler that supports the variant's delivery type. Delivery failures
 * are logged, so the gateway still receives the provider's reply.
 */
package run.halo.app.ecommerce.router;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.delivery.VirtualDeliveryHandler;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.payment.PaymentCallbackContext;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;

import tools.jackson.databind.json.JsonMapper;

/**
 * Payment gateways call back here. The session's provider updates it; once authorized, the order
 * is paid and its virtual items are delivered.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class PaymentCallbackRouter implements CustomEndpoint {

    private final PaymentSessionRepository paymentSessionRepository;

    private final OrderRepository orderRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    private final OrderItemRepository orderItemRepository;

    private final VirtualDeliveryConfigRepository deliveryConfigRepository;

    /**
     * Provider beans keyed by bean name, matched against the name a PaymentMethod stores; a name
     * with no bean fails the callback with IllegalStateException.
     */
    private final Map<String, PaymentMethodProvider> providers;

    /**
     * All delivery handlers; deliver uses the first one whose supports accepts the type, so list
     * order decides when several match.
     */
    private final List<VirtualDeliveryHandler> deliveryHandlers;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .POST("/payment-sessions/{id}/callback", this::handleCallback,
                builder -> builder.operationId("HandlePaymentCallback")
                    .tag("EcommercePaymentCallback")
                    .description("Payment callback of a payment session; the answer is the "
                        + "payment provider's.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .description("The ID of the payment session.")
                        .required(true)
                        .implementation(Long.class)))
            .build();
    }

    private Mono<ServerResponse> handleCallback(ServerRequest request) {
        // A non-numeric id throws NumberFormatException here, before any lookup is made.
        var sessionId = Long.parseLong(request.pathVariable("id"));
        // If the order or the payment method is missing, zip completes empty and the request ends
        // in the same not-found error as a missing session.
        return paymentSessionRepository.findById(sessionId)
            .flatMap(session -> Mono.zip(orderRepository.findById(session.getOrderId()),
                    paymentMethodRepository.findById(session.getPaymentMethodId()))
                .flatMap(orderAndMethod -> {
                    var order = orderAndMethod.getT1();
                    var provider = providers.get(orderAndMethod.getT2().getProvider());
                    if (provider == null) {
                        return Mono.error(new IllegalStateException(
                            "No payment provider " + orderAndMethod.getT2().getProvider()));
                    }
                    // The provider changes the session object in place, and it is saved only after
                    // the provider has answered, so a failed handling leaves the stored session as
                    // it was. An empty answer from the provider skips the save and also ends in
                    // the not-found error.
                    return provider.handleCallback(new PaymentCallbackContext(session, order),
                            request.exchange())
                        .flatMap(response -> paymentSessionRepository.save(session)
                            .then(onAuthorized(session, order))
                            .thenReturn(response));
                }))
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.paymentSession.notFound", null,
                "Payment session not found")));
    }

    /**
     * Any status other than AUTHORIZED, including null, leaves the order untouched. The order is
     * saved as PAID before its items are read, and concatMap delivers the items one at a time in
     * the order they arrive.
     */
    private Mono<Void> onAuthorized(PaymentSession session, Order order) {
        if (!PaymentSession.PaymentSessionStatus.AUTHORIZED.equals(session.getStatus())) {
            return Mono.empty();
        }
        order.setStatus(Order.OrderStatus.PAID);
        return orderRepository.save(order)
            .thenMany(orderItemRepository.findByOrderId(order.getId()))
            .concatMap(this::deliver)
            .then();
    }

    /**
     * Hands the item to the handler of its variant's delivery type; a failure is logged and the
     * payment stays recorded.
     */
    private Mono<Void> deliver(OrderItem orderItem) {
        // With no delivery config for the variant nothing happens; with a config but no supporting
        // handler, next() is empty and the item is skipped without a log. The stored JSON is
        // parsed into the class its delivery type names, and a parse error, like a handler error,
        // reaches onErrorResume.
        return deliveryConfigRepository.findByProductVariantId(orderItem.getProductVariantId())
            .flatMap(config -> Flux.fromIterable(deliveryHandlers)
                .filter(handler -> handler.supports(config.getDeliveryType()))
                .next()
                .flatMap(handler -> handler.deliver(orderItem, JsonMapper.shared()
                    .readValue(config.getConfig(), config.getDeliveryType().getDataType()))))
            .onErrorResume(e -> {
                log.error("Failed to deliver order item {}", orderItem.getId(), e);
                return Mono.empty();
            });
    }
}
