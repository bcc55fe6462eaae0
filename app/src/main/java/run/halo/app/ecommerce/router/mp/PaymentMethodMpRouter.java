/*
 * Lists the payment methods a mini-program client may choose from, limited to the sales channel of
 * the incoming request. The handler resolves the sales channel from the exchange, then streams the
 * public listing for that channel from PaymentMethodService. The checkout router calls the same
 * listing when it builds a checkout context response.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.extension.GroupVersion;

/**
 * Mini-program payment method endpoints.
 * Returns only safe display info for available payment methods,
 * without any sensitive configuration fields.
 */
@Component
@RequiredArgsConstructor
class PaymentMethodMpRouter implements CustomEndpoint {

  private final PaymentMethodService paymentMethodService;

  private final SalesChannelResolver salesChannelResolver;

  @Override
  public GroupVersion groupVersion() {
    return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
  }

  @Override
  public RouterFunction<ServerResponse> endpoint() {
    var tag = "EcommercePaymentMethodMp";
    return SpringdocRouteBuilder.route()
        .GET("/payment-methods", this::listPaymentMethods,
            builder -> builder.operationId("MpListPaymentMethods")
                .tag(tag)
                .description(
                    "List available payment methods for mini-program. No sensitive configuration is included.")
                .response(responseBuilder()
                    .implementationArray(PaymentMethodPublicResponse.class)
                ))
        .build();
  }

  private Mono<ServerResponse> listPaymentMethods(ServerRequest serverRequest) {
    // The same exchange goes to both the resolver and the listing, so the channel and the methods
    // come from one request.
    var exchange = serverRequest.exchange();
    // An unresolved sales channel is not an error here, unlike in the checkout routes. The
    // resolver emits nothing, flatMapMany emits no elements, and the client gets a successful
    // response with no methods.
    var paymentMethods = salesChannelResolver.resolve(exchange)
        .flatMapMany(salesChannel -> paymentMethodService.listBySalesChannelPublic(
            salesChannel.getId(), exchange)
        );
    // The Flux is passed to the response unsubscribed, so resolution and listing run only when the
    // body is written.
    return ServerResponse.ok().body(paymentMethods, PaymentMethodPublicResponse.class);
  }
}
