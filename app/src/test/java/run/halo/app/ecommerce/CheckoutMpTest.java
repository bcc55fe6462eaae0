/*
 * Integration tests of checkout preparation over HTTP with mini-program tokens and of
 * CheckoutService.createContext called directly. Submit is checked to be refused. The HTTP test
 * first binds a WeChat identity to the seeded user alice, then prepares as her. The direct calls
 * use seeded customer, address and variant ids to trigger each rejection code.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import run.halo.app.AbstractAppTest;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.service.CheckoutService;

/**
 * Checkout prepare, and submit behind the licence.
 */
class CheckoutMpTest extends AbstractAppTest {

    @Autowired
    CheckoutService checkoutService;

    @Test
    void prepareAnswersTheContextOfABoundUser() {
        // The first token binds its WeChat identity to alice's username and password. A later code
        // naming the same person (rita.2) then gives a token that prepares as alice.
        var token = mpToken("rita.1");
        webClient.post().uri("/login/mp/weixin/username").header("Authorization", bearer(token))
            .body(org.springframework.web.reactive.function.BodyInserters
                .fromFormData("username", "alice").with("password", "alice123"))
            .exchange().expectStatus().isOk();
        var aliceToken = mpToken("rita.2");
        // Two of variant 1 and one of variant 4 come to a payable 120. Items follow the request
        // order and shipping is required. With no sales channel header, only Bank transfer is
        // offered.
        prepare(aliceToken, """
            {"source":"BUY_NOW","selectedAddressId":1,"items":[
              {"productVariantId":1,"quantity":2},{"productVariantId":4,"quantity":1}]}""")
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.items[*].product.title").isEqualTo(List.of("Game card", "E-book reader"))
            .jsonPath("$.calculateResult.payableAmount").isEqualTo(120.0)
            .jsonPath("$.isShippingRequired").isEqualTo(true)
            .jsonPath("$.availablePaymentMethods[*].name").isEqualTo(List.of("Bank transfer"));
        // Omitting source fails validation with a 400 whose detail names the field.
        prepare(aliceToken, "{\"items\":[{\"productVariantId\":1,\"quantity\":1}]}")
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(detail ->
                assertThat(detail.toString()).contains("source"));
        // An item of variant 5 is rejected with 400 even with a valid source.
        prepare(aliceToken, "{\"source\":\"BUY_NOW\",\"items\":[{\"productVariantId\":5,\"quantity\":1}]}")
            .expectStatus().isBadRequest();
        // The token for sam.1 gets 200 with an empty body instead of a context or an error.
        prepare(mpToken("sam.1"), "{\"source\":\"BUY_NOW\",\"items\":[{\"productVariantId\":1,\"quantity\":1}]}")
            .expectStatus().isOk().expectBody().isEmpty();
    }

    @Test
    void submitAnswersTheLicenceError() {
        // Submit is refused with 400 even for an empty JSON body, and the detail carries the
        // licence-not-active message.
        webClient.post().uri(MP + "/checkout/-/submit").header("Authorization", bearer(mpToken("tom.1")))
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{}")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(detail ->
                assertThat(detail.toString()).contains("授权未激活"));
    }

    @Test
    void contextRules() {
        // As customer 1 with address 1 from the cart, this item costs a payable 40, and the
        // context item keeps cart item id 1.
        var item = new CheckoutItemPayload(3L, 2, 1L, null);
        var context = checkoutService.createContext(1L,
            new PrepareCheckoutRequest(CheckoutSource.CART, 1L, List.of(item))).block();
        assertThat(context.getCalculateResult().getPayableAmount())
            .isEqualByComparingTo(new BigDecimal("40"));
        assertThat(context.getItems().get(0).getCartItemId()).isEqualTo(1L);

        // The same cart item is rejected for customer 2.
        assertRejected(2L, new PrepareCheckoutRequest(CheckoutSource.CART, null, List.of(item)),
            "cartItemNotFound");
        // Buy-now with address 1 is rejected for customer 2 as addressNotFound.
        assertRejected(2L, new PrepareCheckoutRequest(CheckoutSource.BUY_NOW, 1L,
            List.of(new CheckoutItemPayload(3L, 1, null, null))), "addressNotFound");
        // Variant 6 is rejected as productUnavailable for customer 1.
        assertRejected(1L, new PrepareCheckoutRequest(CheckoutSource.BUY_NOW, null,
            List.of(new CheckoutItemPayload(6L, 1, null, null))), "productUnavailable");
    }

    private void assertRejected(Long customerId, PrepareCheckoutRequest request, String code) {
        // block() surfaces the error as a thrown BadRequestException. Only the end of its message
        // code is compared, so any prefix is accepted.
        assertThatThrownBy(() -> checkoutService.createContext(customerId, request).block())
            .isInstanceOfSatisfying(BadRequestException.class, e ->
                assertThat(e.getDetailMessageCode()).endsWith(code));
    }

    private org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec prepare(
        String token, String body) {
        // Posts the JSON body to the prepare endpoint with a bearer token and leaves every
        // expectation to the caller.
        return webClient.post().uri(MP + "/checkout/-/prepare").header("Authorization", bearer(token))
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
    }
}
