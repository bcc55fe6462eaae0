/*
 * Drives orders through checkout and the payment-session callback, then reads the cdk table to see
 * which codes were sold to each order. createOrder places a buy-now order as user 1, callback
 * posts the gateway trade number for the order's payment session, and soldCodes lists the codes
 * marked SOLD with that order's id. The cases cover delivery from the pool, refilling an empty
 * pool from the remote server, the remote generator, a delivery that fails after payment, and the
 * console endpoint that checks a remote CDK server configuration.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.AbstractAppTest;
import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.OrderService;

/**
 * The manual payment callback, CDK delivery of the paid items, and the remote
 * CDK server test.
 */
class PaymentDeliveryTest extends AbstractAppTest {

    /**
     * Console endpoint that checks a remote CDK server configuration; it answers 401 without a
     * signed-in session, so every call here sends the SESSION cookie from phoneLogin.
     */
    private static final String CDK_TESTS = "/apis/console.api.ecommerce.halo.run/v1alpha1/cdk-remote-tests";

    @Autowired
    CheckoutService checkoutService;

    @Autowired
    OrderService orderService;

    @Autowired
    PaymentSessionRepository paymentSessionRepository;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    CdkRepository cdkRepository;

    @Test
    void callbackAuthorizesTheSessionAndDeliversFromThePool() {
        // Variant 1 with quantity 1, so exactly one code should be taken from its pool.
        var order = createOrder(1L, 1);
        // The callback answers with a redirect (302 Found) to the buyer's order page, not with
        // JSON.
        callback(order.paymentSessionId(), "T-" + order.orderCode())
            .expectStatus().isFound()
            .expectHeader().location("/uc/shop/orders/" + order.orderCode());
        // The outTradeNo sent in the form becomes the session's gateway trade number.
        var session = paymentSessionRepository.findById(order.paymentSessionId()).block();
        assertThat(session.getStatus()).isEqualTo(PaymentSession.PaymentSessionStatus.AUTHORIZED);
        assertThat(session.getGatewayTradeNo()).isEqualTo("T-" + order.orderCode());
        assertThat(orderRepository.findById(order.orderId()).block().getStatus())
            .isEqualTo(Order.OrderStatus.PAID);
        // Payment and delivery both happen within the one callback request: after it, the order is
        // PAID and one code is SOLD against it.
        assertThat(soldCodes(order)).hasSize(1);

        // The session is now AUTHORIZED, so a second callback for it is refused with 400.
        callback(order.paymentSessionId(), "T-again").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("Payment session is not pending");
        // This form lacks outTradeNo and goes to the same already-authorized session, yet the
        // detail names the missing field, so the form is checked before the session's state.
        webClient.post().uri(callbackUri(order.paymentSessionId()))
            .body(BodyInserters.fromFormData("other", "1"))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("Missing outTradeNo in callback");
    }

    @Test
    void emptyPoolIsReplenishedFromTheRemoteServerBeforeAllocation() {
        // Marks every CDK of variant 1 as sold, which empties its pool before the order is placed.
        databaseClient.sql("UPDATE cdk SET status = 'SOLD' WHERE product_variant_id = 1")
            .then().block();
        var order = createOrder(1L, 2);
        callback(order.paymentSessionId(), "T-" + order.orderCode()).expectStatus().isFound();
        // Both codes carry the CDK- prefix of the remote server's codes, so the order was served
        // by the refill.
        assertThat(soldCodes(order)).hasSize(2).allMatch(code -> code.startsWith("CDK-"));
        // The refill brought in more codes than the order needed: two are sold and three remain
        // AVAILABLE for variant 1.
        assertThat(cdkRepository.findByProductVariantIdAndStatusOrderByIdAsc(1L,
            Cdk.CdkStatus.AVAILABLE).count().block()).isEqualTo(3);
    }

    @Test
    void remoteGeneratorSavesTheServersCodesAsSold() {
        // Variant 2 gets its codes from the remote server; the two returned codes are stored as
        // SOLD against the order and must be distinct.
        var order = createOrder(2L, 2);
        callback(order.paymentSessionId(), "T-" + order.orderCode()).expectStatus().isFound();
        assertThat(soldCodes(order)).hasSize(2).doesNotHaveDuplicates()
            .allMatch(code -> code.startsWith("CDK-"));
    }

    @Test
    void deliveryFailureLeavesThePaymentRecorded() {
        // Adds a new variant under product 2 whose CDK config uses the POOL generator; no cdk row
        // refers to the new id, so allocation finds nothing.
        databaseClient.sql("INSERT INTO product_variant (product_id, title, price, status) "
            + "VALUES (2, 'Pool only', 1.00, 'PUBLISHED')").then().block();
        // one() fails if more than one row matches, so the title 'Pool only' must be unique among
        // variants.
        var variantId = databaseClient.sql("SELECT id FROM product_variant WHERE title = 'Pool only'")
            .map(row -> row.get("id", Long.class)).one().block();
        databaseClient.sql("INSERT INTO virtual_delivery_config (product_variant_id, delivery_type, "
                + "config) VALUES (:id, 'CDK', '{\"isEnabled\":true,\"generator\":\"POOL\"}')")
            .bind("id", variantId).then().block();
        var order = createOrder(variantId, 1);
        // The callback still redirects although delivery fails; the session stays AUTHORIZED and
        // no code is sold.
        callback(order.paymentSessionId(), "T-" + order.orderCode()).expectStatus().isFound();
        assertThat(paymentSessionRepository.findById(order.paymentSessionId()).block().getStatus())
            .isEqualTo(PaymentSession.PaymentSessionStatus.AUTHORIZED);
        assertThat(soldCodes(order)).isEmpty();
    }

    @Test
    void remoteServerTestReportsWhatTheServerAnswered() throws IOException {
        var session = phoneLogin("13900000000");
        // With the right token the endpoint reports the request body it sent, whose dryRun is
        // true, and a totalCapacity of 1 from the server's answer.
        testRemote(session, "http://" + cdkServerHost() + "/cdks", "cdk-token")
            .jsonPath("$.matchesExpectation").isEqualTo(true)
            .jsonPath("$.totalCapacity").isEqualTo(1)
            .jsonPath("$.requestBody.dryRun").isEqualTo(true);
        // testRemote expects 200 even here: a server that refuses the token is reported in the
        // body, with its status 401 and a validation error.
        testRemote(session, "http://" + cdkServerHost() + "/cdks", "wrong")
            .jsonPath("$.statusCode").isEqualTo(401)
            .jsonPath("$.validationErrors")
            .isEqualTo(List.of("Remote endpoint returned non-2xx status: 401"));
        // Binding port 0 gets a free port from the OS; the socket is closed at once, so nothing
        // listens there and the request fails to connect.
        int closedPort;
        try (var socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A connection failure is also reported with 200, with matchesExpectation false and an
        // error message.
        testRemote(session, "http://localhost:" + closedPort + "/cdks", "cdk-token")
            .jsonPath("$.matchesExpectation").isEqualTo(false)
            .jsonPath("$.validationErrors[0]").value(error -> assertThat(error.toString())
                .startsWith("Remote request failed before receiving a response"));
        // A config with no url is refused outright with 400 before any remote call, unlike the
        // reports above.
        webClient.post().uri(CDK_TESTS).cookie("SESSION", session)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"generator\":\"REMOTE\",\"remoteServerConfig\":{\"token\":\"t\"}}")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("Remote server URL is required");
    }

    /**
     * Sets sales channel 1 and payment method 1 on the checkout context in doOnNext, before
     * flatMap hands it to createOrder. The answer carries the order id, order code and payment
     * session id.
     */
    private OrderCreateResponse createOrder(Long variantId, int quantity) {
        var request = new PrepareCheckoutRequest(CheckoutSource.BUY_NOW, null,
            List.of(new CheckoutItemPayload(variantId, quantity, null, null)));
        return checkoutService.createContext(1L, request)
            .doOnNext(context -> {
                context.setSalesChannelId(1L);
                context.setSelectedPaymentMethodId(1L);
            })
            .flatMap(context -> orderService.createOrder(1L, context))
            .block();
    }

    /**
     * Counts only SOLD codes bound to this order's id; codes of other orders or still AVAILABLE
     * are left out.
     */
    private List<String> soldCodes(OrderCreateResponse order) {
        return databaseClient.sql("SELECT code FROM cdk WHERE order_id = :orderId AND status = 'SOLD'")
            .bind("orderId", order.orderId())
            .map(row -> row.get("code", String.class)).all().collectList().block();
    }

    /**
     * Sends no session cookie, so the callback endpoint accepts posts without a signed-in user.
     * The response is returned unchecked so each test picks its own expectations.
     */
    private WebTestClient.ResponseSpec callback(Long sessionId, String outTradeNo) {
        return webClient.post().uri(callbackUri(sessionId))
            .body(BodyInserters.fromFormData("outTradeNo", outTradeNo)).exchange();
    }

    private static String callbackUri(Long sessionId) {
        return "/apis/api.ecommerce.halo.run/v1alpha1/payment-sessions/" + sessionId + "/callback";
    }

    /**
     * The url and token are spliced into the JSON text as they are, so they must hold no quotes or
     * backslashes. Asserts 200 and returns the body for jsonPath checks.
     */
    private WebTestClient.BodyContentSpec testRemote(String session, String url, String token) {
        return webClient.post().uri(CDK_TESTS).cookie("SESSION", session)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"isEnabled\":true,\"generator\":\"REMOTE\",\"remoteServerConfig\":"
                + "{\"url\":\"" + url + "\",\"token\":\"" + token + "\"}}")
            .exchange().expectStatus().isOk().expectBody();
    }
}
