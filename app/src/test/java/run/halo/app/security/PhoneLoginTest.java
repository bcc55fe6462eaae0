/*
 * Covers phone codes and phone sign-in. POST /login/phone/code stores a six-digit code under the
 * token it answers, which phoneVerificationService can read back or remove. POST /login/phone
 * signs in with that code; its session then authenticates console requests. Failures redirect to
 * /login with a reason, and too many attempts from one client address are refused as
 * rate-limit-exceeded.
 */
package run.halo.app.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.AbstractAppTest;

/**
 * Sending phone codes, and phone sign-in with them.
 */
class PhoneLoginTest extends AbstractAppTest {

    /**
     * Used only as an endpoint that needs sign-in: its answer tells whether the session was
     * accepted.
     */
    private static final String CDK_TESTS = "/apis/console.api.ecommerce.halo.run/v1alpha1/cdk-remote-tests";

    @Test
    void sentCodeIsKeptUnderTheAnsweredTokenUntilRemoved() {
        // The answer holds only the token, never the code; the test reads the code through the
        // service.
        var token = (String) webClient.post().uri("/login/phone/code")
            .body(BodyInserters.fromFormData("phone", "13800138000"))
            .exchange().expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody().get("token");
        var codeToken = phoneVerificationService.getCodeToken(token).block();
        assertThat(codeToken.getPhone()).isEqualTo("13800138000");
        // The stored entry also records the username of the account that holds the phone.
        assertThat(codeToken.getUsername()).isEqualTo("alice");
        assertThat(codeToken.getCode()).matches("\\d{6}");
        // After removal the token finds nothing, so a removed code cannot be looked up again.
        phoneVerificationService.removeCodeToken(token).block();
        assertThat(phoneVerificationService.getCodeToken(token).blockOptional()).isEmpty();

        // An empty phone is refused with 400 and no token.
        webClient.post().uri("/login/phone/code").body(BodyInserters.fromFormData("phone", ""))
            .exchange().expectStatus().isBadRequest();
    }

    @Test
    void phoneLoginSessionAuthenticatesLaterRequests() {
        var session = phoneLogin("13900000000");
        // Without the cookie the request is refused with 401. With it, the request passes sign-in
        // and fails on the empty body with 400, which shows the session was accepted.
        webClient.post().uri(CDK_TESTS).bodyValue("{}").header("Content-Type", "application/json")
            .exchange().expectStatus().isUnauthorized();
        webClient.post().uri(CDK_TESTS).cookie("SESSION", session)
            .header("Content-Type", "application/json").bodyValue("{}")
            .exchange().expectStatus().isBadRequest();
    }

    @Test
    void failedLoginsRedirectWithTheirReason() {
        // Every attempt below sends this same X-Forwarded-For address, so all of them count
        // against one client for the rate limit checked at the end.
        var ip = nextClientIp();
        var wrongCode = BodyInserters.fromFormData("phone", "13900000000").with("phoneCode", "1");
        webClient.post().uri("/login/phone").header("X-Forwarded-For", ip).body(wrongCode)
            .exchange().expectStatus().isFound()
            .expectHeader().location("/login?method=phone&error=invalid-credential");
        // An empty phone gets the same redirect reason as a wrong code.
        webClient.post().uri("/login/phone").header("X-Forwarded-For", ip)
            .body(BodyInserters.fromFormData("phone", "").with("phoneCode", "1"))
            .exchange().expectHeader().location("/login?method=phone&error=invalid-credential");
        // The code is taken straight from the service, so this refusal is not about the code's
        // value; it still redirects with invalid-credential.
        var token = phoneVerificationService.sendVerificationCode("13700009999").block();
        var code = phoneVerificationService.getCodeToken(token).block().getCode();
        webClient.post().uri("/login/phone").header("X-Forwarded-For", ip)
            .body(BodyInserters.fromFormData("phone", "13700009999").with("phoneCode", code))
            .exchange().expectHeader().location("/login?method=phone&error=invalid-credential");
        // The fourth and fifth attempts still redirect with a 302.
        for (var i = 0; i < 2; i++) {
            webClient.post().uri("/login/phone").header("X-Forwarded-For", ip)
                .body(BodyInserters.fromFormData("phone", "13900000000").with("phoneCode", "1"))
                .exchange().expectStatus().isFound();
        }
        // The sixth attempt from the same address is refused with rate-limit-exceeded instead of
        // invalid-credential.
        webClient.post().uri("/login/phone").header("X-Forwarded-For", ip)
            .body(BodyInserters.fromFormData("phone", "13900000000").with("phoneCode", "1"))
            .exchange().expectHeader().location("/login?method=phone&error=rate-limit-exceeded");
    }
}
