/*
 * Turns a verified checkout context into a saved order inside one transaction. The address is
 * resolved and flattened to text first; the order is then saved as PENDING_PAYMENT with a
 * time-based code, each item is saved with a snapshot of its variant in context order, and last a
 * PENDING payment session is saved if a method was chosen. The response carries the order's id and
 * code, the context's payable amount, and the session id or null.
 */
package run.halo.app.ecommerce.service;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;

@Service
@RequiredArgsConstructor
public class OrderService {

    /**
     * The first 14 digits of an order code are the UTC time to the second; six random digits
     * follow, so each code is 20 digits long.
     */
    private static final DateTimeFormatter ORDER_CODE_TIME =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    private final UserAddressRepository userAddressRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    private final PaymentSessionRepository paymentSessionRepository;

    /**
     * Source of the six-digit random suffix of order codes.
     */
    private final SecureRandom random = new SecureRandom();

    private final Clock clock = Clock.systemUTC();

    /**
     * Creates a pending order from a checked context: its items with a snapshot of their
     * variants, the address shipped to, and a pending payment session when a payment method was
     * chosen.
     */
    @Transactional
    public Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context) {
        // Taken from the checked context, not recomputed from the items saved below.
        var payableAmount = context.getCalculateResult().getPayableAmount();
        // No address becomes an empty string, which is stored as the order's address when shipping
        // is not required.
        return resolveAddress(customerId, context)
            .map(OrderService::formatAddress)
            .defaultIfEmpty("")
            .flatMap(address -> {
                // Only a context that needs shipping demands an address; a selected address id
                // that no longer exists also arrives here as an empty string.
                if (address.isEmpty() && Boolean.TRUE.equals(context.getIsShippingRequired())) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.checkout.addressRequired", null,
                        "A shipping address is required."));
                }
                // random.nextInt(1_000_000) gives 0 to 999999, zero-padded to six digits, so 42
                // becomes 000042. The order must be saved first because each item and the payment
                // session take its generated id.
                return orderRepository.save(Order.builder()
                    .orderCode(ORDER_CODE_TIME.format(clock.instant())
                        + String.format("%06d", random.nextInt(1_000_000)))
                    .customerId(customerId)
                    .salesChannelId(context.getSalesChannelId())
                    .shippingAddress(address)
                    .customerNotes(context.getCustomerNotes())
                    .payableAmount(payableAmount)
                    .status(Order.OrderStatus.PENDING_PAYMENT)
                    .build());
            })
            .flatMap(order -> Flux.fromIterable(context.getItems())
                .concatMap(item -> saveItem(order, item))
                .then(createPaymentSession(order, context.getSelectedPaymentMethodId()))
                .map(session -> new OrderCreateResponse(order.getId(), order.getOrderCode(),
                    payableAmount, session.getId()))
                .defaultIfEmpty(new OrderCreateResponse(order.getId(), order.getOrderCode(),
                    payableAmount, null)));
    }

    /**
     * The selected address, or the given one, saved to the customer's addresses when asked.
     */
    private Mono<UserAddress> resolveAddress(Long customerId, CheckoutContext context) {
        // A selected address id takes precedence over a typed-in address; its ownership is checked
        // by CheckoutService.verifyAddress, not here.
        if (context.getSelectedAddressId() != null) {
            return userAddressRepository.findById(context.getSelectedAddressId());
        }
        if (context.getUserAddress() == null) {
            return Mono.empty();
        }
        // A typed-in address is stored only when saveAsNewAddress is TRUE; otherwise it is
        // formatted into the order without being saved.
        var address = UserAddressUpsertRequest.toEntity(customerId, context.getUserAddress());
        return Boolean.TRUE.equals(context.getSaveAsNewAddress())
            ? userAddressRepository.save(address) : Mono.just(address);
    }

    /**
     * Joins the non-null, non-blank parts with ", ", with lastName and firstName run together.
     * Example: lastName A, firstName B, phone 100, province P and every other part null or blank
     * give "AB, 100, P".
     */
    private static String formatAddress(UserAddress address) {
        return Stream.of(address.getLastName() + address.getFirstName(),
                address.getContactPhone(), address.getProvinceCode(), address.getCityCode(),
                address.getDistrictCode(), address.getStreetAddress(), address.getPostalCode())
            .filter(Objects::nonNull)
            .filter(part -> !part.isBlank())
            .collect(Collectors.joining(", "));
    }

    /**
     * Reads the variant and product again so the item records their current titles, cover image
     * and a variant snapshot, while the price charged stays the checked item price. If the variant
     * or product is gone, this Mono is empty and the item is skipped without an error.
     */
    private Mono<OrderItem> saveItem(Order order, VerifiedCheckoutItem item) {
        return productVariantRepository.findById(item.getProductVariantId())
            .flatMap(variant -> productRepository.findById(variant.getProductId())
                .map(product -> OrderItem.builder()
                    .orderId(order.getId())
                    .productId(product.getId())
                    .productVariantId(variant.getId())
                    .itemTitle(product.getTitle() + " " + variant.getTitle())
                    .itemImageUrl(product.getCoverImage())
                    .price(item.getPrice())
                    .quantity(item.getQuantity())
                    .productVariantSnapshot(OrderItem.ProductVariantSnapshot.builder()
                        .productVariantId(variant.getId())
                        .title(variant.getTitle())
                        .price(variant.getPrice())
                        .shippingRequired(variant.getShippingRequired())
                        .build())
                    .build()))
            .flatMap(orderItemRepository::save);
    }

    /**
     * No method id means no session, and the response then carries a null session id. A missing or
     * disabled method fails the whole createOrder call; a new session takes the order's payable
     * amount.
     */
    private Mono<PaymentSession> createPaymentSession(Order order, Long paymentMethodId) {
        if (paymentMethodId == null) {
            return Mono.empty();
        }
        return paymentMethodRepository.findById(paymentMethodId)
            .filter(method -> Boolean.TRUE.equals(method.getEnabled()))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.checkout.paymentMethodUnavailable", null,
                "Payment method " + paymentMethodId + " is not available.")))
            .flatMap(method -> paymentSessionRepository.save(PaymentSession.builder()
                .orderId(order.getId())
                .paymentMethodId(method.getId())
                .amount(order.getPayableAmount())
                .status(PaymentSession.PaymentSessionStatus.PENDING)
                .build()));
    }
}
