/*
 * Answers a successful mini-program login with status 200 and a body holding the JWT value and its
 * issue and expiry times, all taken from the token inside the authentication.
 */
package run.halo.app.security.authentication.mp;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class MiniProgramAuthenticationSuccessHandler implements ServerAuthenticationSuccessHandler {

    private final ServerResponse.Context context;

    @Override
    public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange, Authentication authentication) {
        // Assumes a MiniProgramAuthentication; any other authentication type makes this cast throw
        // ClassCastException.
        var miniProgramAuthentication = (MiniProgramAuthentication) authentication;
        var responseBody = MiniProgramLoginResponse.builder()
            .issuedAt(miniProgramAuthentication.getToken().getIssuedAt())
            .expiresAt(miniProgramAuthentication.getToken().getExpiresAt())
            .tokenValue(miniProgramAuthentication.getToken().getTokenValue())
            .build();
        // The response is written straight to the exchange, and the filter chain is not continued.
        return ServerResponse.ok()
            .bodyValue(responseBody)
            .flatMap(response -> response.writeTo(webFilterExchange.getExchange(), context));
    }
}
