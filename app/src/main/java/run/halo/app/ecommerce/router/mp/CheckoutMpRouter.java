/*
 * Serves the two checkout steps for mini-program clients: prepare builds a checkout context from
 * validated request data and returns it with product, variant and payment method details, and
 * submit rebuilds the context from the data the client resends, checks the price the client saw,
 * creates the order and then removes the purchased cart items. The context is not stored between
 * the two calls, so submit depends only on what the client sends. Both steps first resolve the
 * sales channel and the current customer. Submit also requires the cached licence check to pass.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutContextResponse;
import run.halo.app.ecommerce.model.CheckoutItemResponse;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.MpCheckoutSubmitRequest;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductVariantResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.license.CheckLicense;

/**
 * Mini-program checkout endpoints.
 * <ul>
 *   <li>POST /checkout/-/prepare - create checkout context (returns full context as JSON)</li>
 *   <li>POST /checkout/-/submit - submit checkout and create order (client sends full data)</li>
 * </ul>
 * <p>
 * The MP client keeps the checkout context locally and resends it with full data
 * when submitting.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class CheckoutMpRouter implements CustomEndpoint {

  private final CheckoutService checkoutService;

  private final ProductVariantRepository productVariantRepository;

  private final ProductRepository productRepository;

  private final CartItemRepository cartItemRepository;

  /**
   * Applied to every parsed request body. Any error becomes a RequestBodyValidationException
   * before a service is called, so malformed input never reaches checkoutService.
   */
  private final Validator validator;

  private final CustomerService customerService;

  private final OrderService orderService;

  private final SalesChannelResolver salesChannelResolver;

  private final PaymentMethodService paymentMethodService;

  /**
   * Licence result shared across requests. A true value is cached for one minute. A false value
   * has zero lifetime, so the next submit asks again. Errors are not cached, and an empty result
   * is cached for one minute. Only submitCheckout reads it.
   */
  private final Mono<Boolean> checkLicense = CheckLicense.hasLicensedMono("product-halo-commercial")
      .cache(licensed -> licensed ? Duration.ofMinutes(1) : Duration.ZERO,
          t -> Duration.ZERO, () -> Duration.ofMinutes(1));

  @Override
  public GroupVersion groupVersion() {
    // All five routers in this package return this same group version.
    return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
  }

  @Override
  public RouterFunction<ServerResponse> endpoint() {
    var tag = "EcommerceCheckoutMp";
    // The springdoc builders only describe operation ids, body and response types for API
    // documentation. Each handler still parses and validates its own body.
    return SpringdocRouteBuilder.route()
        .POST("/checkout/-/prepare", this::prepareCheckout,
            builder -> builder.operationId("MpPrepareCheckout")
                .tag(tag)
                .description(
                    "Prepare checkout context for mini-program. Returns the created checkout context as JSON. Client should cache this locally.")
                .requestBody(requestBodyBuilder()
                    .implementation(PrepareCheckoutRequest.class))
                .response(responseBuilder()
                    .implementation(CheckoutContextResponse.class)))
        .POST("/checkout/-/submit", this::submitCheckout,
            builder -> builder.operationId("MpSubmitCheckout")
                .tag(tag)
                .description(
                    "Submit checkout and create an order. Client sends full checkout data (no server-side context storage required).")
                .requestBody(requestBodyBuilder()
                    .implementation(MpCheckoutSubmitRequest.class))
                .response(responseBuilder().implementation(OrderCreateResponse.class)))
        .build();
  }

  /**
   * Prepare a checkout context.
   * <p>
   * The response contains the full checkout context which the client should cache locally
   * for later submission.
   *
   * @param serverRequest the server request with PrepareCheckoutRequest body
   * @return checkout context as CheckoutContextResponse
   */
  private Mono<ServerResponse> prepareCheckout(ServerRequest serverRequest) {
    // Steps run in this order: parse and validate the body, resolve the sales channel, resolve the
    // customer, create the context, then enrich it for the response. A missing sales channel fails
    // with a BadRequestException. A missing current username leaves the chain empty, so no context
    // is created.
    return serverRequest.bodyToMono(PrepareCheckoutRequest.class)
        .flatMap(body -> {
          var errors = validator.validateObject(body);
          if (errors.hasErrors()) {
            return Mono.error(new RequestBodyValidationException(errors));
          }
          return Mono.just(body);
        })
        .flatMap(request -> salesChannelResolver.resolve(serverRequest.exchange())
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.checkout.cannotResolveSalesChannel",
                null,
                "Cannot resolve sales channel from the request."
            )))
            .flatMap(salesChannel -> currentCustomerId()
                .flatMap(customerId -> checkoutService.createContext(customerId, request))
                .doOnNext(context -> context.setSalesChannelId(salesChannel.getId()))))
        .flatMap(context -> toResponse(context, serverRequest)
            .flatMap(response -> ServerResponse.ok().bodyValue(response)));
  }

  /**
   * Submit a checkout and create an order.
   * <ol>
   *   <li>Client sends the full checkout data (items, source, selectedAddressId, etc.)</li>
   *   <li>The server creates a CheckoutContext via {@link CheckoutService#createContext}</li>
   *   <li>The server validates payable amount, then creates the order</li>
   * </ol>
   *
   * @param serverRequest the server request with MpCheckoutSubmitRequest body
   * @return OrderCreateResponse
   */
  private Mono<ServerResponse> submitCheckout(ServerRequest serverRequest) {
    // The licence gate comes first. filter turns a false value into empty, and switchIfEmpty turns
    // that into a BadRequestException, so the body is read and validated only after the check
    // emits true.
    return checkLicense.filter(Boolean::booleanValue)
        .switchIfEmpty(Mono.error(() -> new BadRequestException(
            "problemDetail.ecommerce.license.notActivated",
            null,
            "Halo 商城版授权未激活，无法使用此功能。请尝试联系管理员。"
        )))
        .then(serverRequest.bodyToMono(MpCheckoutSubmitRequest.class))
        .flatMap(body -> {
          var errors = validator.validateObject(body);
          if (errors.hasErrors()) {
            return Mono.error(new RequestBodyValidationException(errors));
          }
          return Mono.just(body);
        })
        .flatMap(submitRequest -> salesChannelResolver.resolve(serverRequest.exchange())
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.checkout.cannotResolveSalesChannel",
                null,
                "Cannot resolve sales channel from the request."
            )))
            .flatMap(salesChannel -> {
              // Convert MpCheckoutSubmitRequest to PrepareCheckoutRequest
              // so we can reuse the existing CheckoutService.createContext logic
              var prepareRequest = new PrepareCheckoutRequest(submitRequest.source(),
                  submitRequest.selectedAddressId(),
                  submitRequest.items()
              );

              // The context comes from the same createContext call that prepare uses. The
              // calculation result checked below is therefore the one createContext produces, not
              // any amount the client cached.
              return currentCustomerId()
                  .flatMap(customerId -> checkoutService.createContext(customerId, prepareRequest)
                      .doOnNext(context -> {
                        // These fields are not part of PrepareCheckoutRequest, so they are copied
                        // onto the context after createContext returns. The sales channel id is
                        // set the same way as in prepare.
                        context.setSalesChannelId(salesChannel.getId());
                        // Overlay client-provided fields
                        context.setCustomerNotes(submitRequest.customerNotes());
                        context.setUserAddress(submitRequest.userAddress());
                        context.setSaveAsNewAddress(submitRequest.saveAsNewAddress());
                        context.setSelectedPaymentMethodId(submitRequest.selectedPaymentMethodId());
                      })
                      // Validate amount: expected vs actual
                      .flatMap(context -> {
                        // A null expected amount skips the comparison and goes straight to order
                        // creation.
                        BigDecimal expectedAmount = submitRequest.expectedPayableAmount();
                        if (expectedAmount != null) {
                          BigDecimal actualAmount = context.getCalculateResult().getPayableAmount();
                          // compareTo ignores scale, so 19.9 and 19.90 count as equal. Any numeric
                          // difference, even 19.90 against 19.91, fails before createOrder is
                          // called.
                          if (expectedAmount.compareTo(actualAmount) != 0) {
                            return Mono.error(new BadRequestException(
                                "problemDetail.ecommerce.checkout.priceChanged",
                                null,
                                "The price has changed, please review your order before submitting."
                            ));
                          }
                        }
                        // Create order using the server-built checkout context
                        return orderService.createOrder(customerId, context)
                            .flatMap(response -> cleanUpCartItems(context)
                                .thenReturn(response));
                      }));
            }))
        .flatMap(orderCreateResponse -> ServerResponse.ok().bodyValue(orderCreateResponse));
  }

  /**
   * Called only after createOrder emits its response, so when order creation fails the flatMap
   * never runs and the cart is left as it was.
   */
  private Mono<Void> cleanUpCartItems(CheckoutContext context) {
    // Any source other than CART leaves the cart alone.
    if (!CheckoutSource.CART.equals(context.getSource())) {
      return Mono.empty();
    }
    // Null and non-positive ids are dropped, and the set removes duplicates. For example, items
    // with cart ids 3, null, 0 and 3 delete only row 3.
    var cartItemIds = context.getItems().stream()
        .map(VerifiedCheckoutItem::getCartItemId)
        .filter(Objects::nonNull)
        .filter(id -> id > 0)
        .collect(Collectors.toSet());
    // Returning early here avoids calling deleteAllById with an empty id set.
    if (cartItemIds.isEmpty()) {
      return Mono.empty();
    }
    return cartItemRepository.deleteAllById(cartItemIds);
  }

  /**
   * Resolves the signed-in username to a customer id through
   * customerService.ensureCustomerByUserId. It emits nothing when there is no current username.
   */
  private Mono<Long> currentCustomerId() {
    return SecurityUtils.currentUsername()
        .flatMap(customerService::ensureCustomerByUserId)
        .map(Customer::getId);
  }

  /**
   * Map a CheckoutContext to CheckoutContextResponse.
   */
  private Mono<CheckoutContextResponse> toResponse(CheckoutContext checkoutContext,
      ServerRequest serverRequest) {
    // Variant ids go into a set, so each variant is loaded once even when several items share it.
    // Product ids are then taken from the loaded variants and fetched in a single batch.
    var productVariantIds = checkoutContext.getItems().stream()
        .map(VerifiedCheckoutItem::getProductVariantId)
        .collect(Collectors.toSet());
    return productVariantRepository.findAllById(productVariantIds)
        .collectMap(ProductVariant::getId)
        .flatMap(variantMap -> {
          var productIds = variantMap.values()
              .stream()
              .map(ProductVariant::getProductId)
              .collect(Collectors.toSet());
          return productRepository.findAllById(productIds).collectMap(Product::getId)
              .flatMap(productMap -> {
                // Items keep the context's own order. Quantity, shipping rate and price come from
                // the verified item, not from the loaded variant.
                var items = checkoutContext.getItems().stream()
                    .map(item -> {
                      var variant = variantMap.get(item.getProductVariantId());
                      var product = productMap.get(variant.getProductId());
                      return CheckoutItemResponse.builder()
                          .productVariant(ProductVariantResponse.toResponse(variant))
                          .product(ProductResponse.mapProduct(product))
                          .quantity(item.getQuantity())
                          .selectedShippingRateId(item.getSelectedShippingRateId())
                          .price(item.getPrice())
                          .build();
                    })
                    .toList();
                // Payment methods are listed for the context's sales channel. An empty listing or
                // any error becomes an empty list, so the response is still built.
                var salesChannelId = checkoutContext.getSalesChannelId();
                return paymentMethodService.listBySalesChannelPublic(salesChannelId,
                        serverRequest.exchange())
                    .collectList()
                    .defaultIfEmpty(List.of())
                    .onErrorReturn(List.of())
                    .map(paymentMethods -> CheckoutContextResponse.builder()
                        .id(checkoutContext.getId())
                        .items(items)
                        .isShippingRequired(checkoutContext.getIsShippingRequired())
                        .source(checkoutContext.getSource())
                        .selectedAddressId(checkoutContext.getSelectedAddressId())
                        .userAddress(checkoutContext.getUserAddress())
                        .calculateResult(checkoutContext.getCalculateResult())
                        .salesChannelId(salesChannelId)
                        .availablePaymentMethods(paymentMethods)
                        .build());
              });
        });
  }
}
