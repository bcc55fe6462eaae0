/*
 * Builds a CheckoutContext from a prepare-checkout request after checking it against the database.
 * Items are verified one after another in request order; each must name a published variant of a
 * published product with a positive quantity, and for CART it must also match a cart line owned by
 * the customer. A selected address must belong to the customer. The context then carries the
 * verified items, a shipping flag set when any variant requires shipping, and a payable amount
 * summed from variant price times quantity.
 */
package run.halo.app.ecommerce.service;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;

@Service
@RequiredArgsConstructor
public class CheckoutService {

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    private final CartItemRepository cartItemRepository;

    private final UserAddressRepository userAddressRepository;

    /**
     * Checks every item (published variant of a published product, positive quantity, the
     * customer's own cart line for CART) and the selected address (the customer's own), and
     * prices the items from their variants.
     */
    public Mono<CheckoutContext> createContext(Long customerId, PrepareCheckoutRequest request) {
        // concatMap keeps request order and stops at the first failing item, and the address is
        // checked only after every item has passed. Example: items at 10.00 times 2 and 3.50 times
        // 1 give a payable amount of 23.50; a variant whose shippingRequired is null counts as not
        // needing shipping.
        return Flux.fromIterable(request.items())
            .concatMap(item -> verifyItem(customerId, request.source(), item))
            .collectList()
            .flatMap(items -> verifyAddress(customerId, request.selectedAddressId())
                .then(Mono.fromSupplier(() -> CheckoutContext.builder()
                    .id(UUID.randomUUID().toString())
                    .source(request.source())
                    .selectedAddressId(request.selectedAddressId())
                    .items(items.stream().map(Tuple2::getT1).toList())
                    .isShippingRequired(items.stream()
                        .anyMatch(item -> Boolean.TRUE.equals(item.getT2().getShippingRequired())))
                    .calculateResult(CheckoutContext.CalculateResult.builder()
                        .payableAmount(items.stream()
                            .map(item -> item.getT1().getPrice()
                                .multiply(BigDecimal.valueOf(item.getT1().getQuantity())))
                            .reduce(BigDecimal.ZERO, BigDecimal::add))
                        .build())
                    .build())));
    }

    private Mono<Tuple2<VerifiedCheckoutItem, ProductVariant>> verifyItem(Long customerId,
        CheckoutSource source, CheckoutItemPayload item) {
        // Null, zero and negative quantities are all rejected here, before any lookup.
        if (item.quantity() == null || item.quantity() <= 0) {
            return Mono.error(badRequest("invalidQuantity", "Quantity must be positive."));
        }
        // A missing or unpublished variant, and a variant whose product is missing or unpublished,
        // all end in the same productUnavailable error. The price recorded comes from the variant,
        // not from the request.
        return productVariantRepository.findById(item.productVariantId())
            .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED
                .equals(variant.getStatus()))
            .filterWhen(variant -> productRepository.findById(variant.getProductId())
                .map(product -> Product.ProductStatus.PUBLISHED.equals(product.getStatus()))
                .defaultIfEmpty(false))
            .switchIfEmpty(Mono.error(() -> badRequest("productUnavailable",
                "Product variant " + item.productVariantId() + " is not available.")))
            .flatMap(variant -> verifyCartItem(customerId, source, item)
                .thenReturn(Tuples.of(VerifiedCheckoutItem.builder()
                    .productVariantId(variant.getId())
                    .quantity(item.quantity())
                    .price(variant.getPrice())
                    .cartItemId(CheckoutSource.CART.equals(source) ? item.cartItemId() : null)
                    .selectedShippingRateId(item.selectedShippingRateId())
                    .build(), variant)));
    }

    /**
     * Only CART items are checked; the cart line must exist, belong to this customer and hold the
     * same variant, otherwise cartItemNotFound is raised.
     */
    private Mono<Void> verifyCartItem(Long customerId, CheckoutSource source,
        CheckoutItemPayload item) {
        if (!CheckoutSource.CART.equals(source)) {
            return Mono.empty();
        }
        if (item.cartItemId() == null) {
            return Mono.error(badRequest("cartItemRequired", "A cart item id is required."));
        }
        return cartItemRepository.findById(item.cartItemId())
            .filter(cartItem -> customerId.equals(cartItem.getCustomerId())
                && item.productVariantId().equals(cartItem.getProductVariantId()))
            .switchIfEmpty(Mono.error(() -> badRequest("cartItemNotFound",
                "Cart item " + item.cartItemId() + " is not in your cart.")))
            .then();
    }

    /**
     * A null address id passes here; whether an address is needed is decided later by
     * OrderService.createOrder from the shipping flag.
     */
    private Mono<Void> verifyAddress(Long customerId, Long addressId) {
        if (addressId == null) {
            return Mono.empty();
        }
        return userAddressRepository.findById(addressId)
            .filter(address -> customerId.equals(address.getCustomerId()))
            .switchIfEmpty(Mono.error(() -> badRequest("addressNotFound",
                "Address " + addressId + " is not yours.")))
            .then();
    }

    /**
     * Prefixes each code with problemDetail.ecommerce.checkout., so invalidQuantity becomes
     * problemDetail.ecommerce.checkout.invalidQuantity.
     */
    private static BadRequestException badRequest(String code, String detail) {
        return new BadRequestException("problemDetail.ecommerce.checkout." + code, null, detail);
    }
}
