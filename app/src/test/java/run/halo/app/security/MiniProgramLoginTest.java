/*
 * Covers the mini-program endpoints under /login/mp/weixin. A code login gives a bearer token for
 * anonymousUser until that WeChat identity is bound to an account, by username and password or by
 * a phone code. After binding, later code logins with the same prefix give that account's token.
 * mpToken, from AbstractAppTest, takes a login code. claims reads a token's payload without
 * checking its signature.
 */
package run.halo.app.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.AbstractAppTest;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.WeChatMiniProgramService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * Mini-program sign-in, bearer tokens, binding by password and by phone.
 */
class MiniProgramLoginTest extends AbstractAppTest {

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    WeChatMiniProgramService weChatMiniProgramService;

    @Test
    void loginAnswersAnonymousTokenUntilBoundByPassword() {
        // First login for this code prefix: the token carries sub anonymousUser and only the
        // shop-mp-anonymous role.
        var anonymous = mpToken("mia.1");
        assertThat(claims(anonymous)).containsEntry("sub", "anonymousUser")
            .containsEntry("roles", List.of("shop-mp-anonymous"));

        // A wrong password is refused with 401, and the identity stays unbound: a new code with
        // the same prefix still logs in anonymous.
        bindByPassword(anonymous, "wrong").expectStatus().isUnauthorized()
            .expectBody().jsonPath("$.status").isEqualTo(401);
        assertThat(claims(mpToken("mia.2"))).containsEntry("sub", "anonymousUser");

        // The right password answers a JSON body whose tokenValue is a token for the bound
        // account; afterwards a fresh code with the same prefix logs in as that account with the
        // three authenticated roles.
        var bound = bindByPassword(anonymous, "alice123").expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody();
        assertThat(claims((String) bound.get("tokenValue"))).containsEntry("sub", "alice");
        assertThat(claims(mpToken("mia.3"))).containsEntry("sub", "alice")
            .containsEntry("roles", List.of("anonymous", "authenticated", "shop-mp-authenticated"));
    }

    @Test
    void codeExchangeKeepsThePersonsUnionId() {
        // Two different codes with the same prefix must give the same non-blank unionId.
        var unionId = weChatMiniProgramService.exchangeCode("uma.1").block().unionId();
        assertThat(unionId).isNotBlank()
            .isEqualTo(weChatMiniProgramService.exchangeCode("uma.2").block().unionId());
    }

    @Test
    void loginFailuresAnswerJsonErrors() {
        // A blank code is refused with 401 "Invalid code"; a code that the code exchange rejects
        // becomes 400, and its detail carries that exchange's error text.
        webClient.post().uri("/login/mp/weixin").body(BodyInserters.fromFormData("code", " "))
            .exchange().expectStatus().isUnauthorized()
            .expectBody().jsonPath("$.detail").isEqualTo("Invalid code");
        webClient.post().uri("/login/mp/weixin").body(BodyInserters.fromFormData("code", "bad"))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(detail ->
                assertThat(detail.toString()).contains("invalid code"));
        // The same credentials without an Authorization header give 401: binding needs the
        // mini-program token as well.
        webClient.post().uri("/login/mp/weixin/username")
            .body(BodyInserters.fromFormData("username", "alice").with("password", "alice123"))
            .exchange().expectStatus().isUnauthorized()
            .expectBody().jsonPath("$.detail").isEqualTo("Missing MiniProgram authentication");
    }

    @Test
    void alteredBearerTokenIsRejected() {
        // Appending a character alters the signature part, so the altered token is refused with
        // 401 while the untouched one passes.
        var token = mpToken("noah.1");
        webClient.get().uri(MP + "/banners").header("Authorization", bearer(token))
            .exchange().expectStatus().isOk();
        webClient.get().uri(MP + "/banners").header("Authorization", bearer(token + "x"))
            .exchange().expectStatus().isUnauthorized();
    }

    @Test
    void phoneQuickBindFindsOrRegistersTheUserByPhone() {
        // Phone codes take the form countryCode-number; this number already belongs to an account,
        // so the returned token is for that account.
        var known = phoneQuick(mpToken("olga.1"), "86-13800138000");
        assertThat(claims(known)).containsEntry("sub", "alice");

        // An unknown number registers a new user named with a wxmp- prefix. Its display name ends
        // in the number's last four digits, 2222, and it holds only the authenticated role. The
        // next code with that prefix logs in as this user.
        var registered = (String) claims(phoneQuick(mpToken("pete.1"), "86-13711112222")).get("sub");
        assertThat(registered).startsWith("wxmp-");
        var user = client.fetch(User.class, registered).block();
        assertThat(user.getSpec().getDisplayName()).isEqualTo("游客2222");
        assertThat(user.getSpec().getRoles()).containsExactly("authenticated");
        assertThat(claims(mpToken("pete.2"))).containsEntry("sub", registered);
        // The phone is stored without its country code, and exactly one live user holds it, so
        // registration created no duplicate.
        var byPhone = ListOptions.builder()
            .andQuery(QueryFactory.equal("spec.phone", "13711112222"))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        assertThat(client.listAll(User.class, byPhone, ExtensionUtil.defaultSort()).collectList()
            .block()).hasSize(1);

        // A number with country code 1 is refused with 401, while the 86 numbers above are
        // accepted.
        webClient.post().uri("/login/mp/weixin/phone-quick")
            .header("Authorization", bearer(mpToken("quin.1")))
            .body(BodyInserters.fromFormData("code", "1-2025550100"))
            .exchange().expectStatus().isUnauthorized()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("Unsupported phone number returned from WeChat mini program");
    }

    /**
     * Always binds to the username alice with the given password, and returns the response
     * unchecked.
     */
    private WebTestClient.ResponseSpec bindByPassword(String token, String password) {
        return webClient.post().uri("/login/mp/weixin/username")
            .header("Authorization", bearer(token))
            .body(BodyInserters.fromFormData("username", "alice").with("password", password))
            .exchange();
    }

    /**
     * Asserts 200 and returns the tokenValue from the JSON answer.
     */
    private String phoneQuick(String token, String phoneCode) {
        return (String) webClient.post().uri("/login/mp/weixin/phone-quick")
            .header("Authorization", bearer(token))
            .body(BodyInserters.fromFormData("code", phoneCode))
            .exchange().expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody().get("tokenValue");
    }

    /**
     * Splits the token at dots, decodes the second part (the payload) from base64url and reads it
     * as a JSON map. A token with no dot throws here.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> claims(String token) {
        return JsonMapper.shared().readValue(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
            Map.class);
    }
}
