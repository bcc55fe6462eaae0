/*
 * Adds a second authentication pass for mini-program tokens. After the AUTHENTICATION stage, a
 * filter takes any JwtAuthenticationToken already in the reactive security context. When its
 * claims carry a known provider and a non-blank openid, the filter replaces it with a
 * MiniProgramAuthentication holding both values. Tokens without those claims pass through
 * unchanged, and requests without a JWT authentication are left alone.
 */
package run.halo.app.security.authentication.mp;

import static run.halo.app.security.authentication.mp.MiniProgramConstant.OPENID_CLAIM_NAME;
import static run.halo.app.security.authentication.mp.MiniProgramConstant.PROVIDER_CLAIM_NAME;

import java.util.Map;
import java.util.Optional;

import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.security.authentication.SecurityConfigurer;

/**
 * Security configurer for mini-program authentication.
 *
 */
@Component
class MiniProgramSecurityConfigurer implements SecurityConfigurer {

    @Override
    public void configure(ServerHttpSecurity http) {
        AuthenticationWebFilter filter = new AuthenticationWebFilter(new MiniProgramAuthenticationManager());
        filter.setServerAuthenticationConverter(new MiniProgramAuthenticationConverter());
        // Ordered after AUTHENTICATION so that the JWT authentication set at that stage is already
        // in the security context when the converter reads it.
        http.addFilterAfter(filter, SecurityWebFiltersOrder.AUTHENTICATION);
    }

    static class MiniProgramAuthenticationConverter implements ServerAuthenticationConverter {
        @Override
        public Mono<Authentication> convert(ServerWebExchange exchange) {
            // An empty result here makes AuthenticationWebFilter skip authentication and continue
            // the chain, e.g. for anonymous or non-JWT requests.
            return ReactiveSecurityContextHolder.getContext()
                .mapNotNull(SecurityContext::getAuthentication)
                .filter(JwtAuthenticationToken.class::isInstance);
        }
    }

    static class MiniProgramAuthenticationManager implements ReactiveAuthenticationManager {
        @Override
        public Mono<Authentication> authenticate(Authentication authentication) {
            return Mono.justOrEmpty(authentication)
                .cast(JwtAuthenticationToken.class)
                .map(jat -> {
                    Map<String, Object> tokenAttributes = jat.getTokenAttributes();
                    // The openid claim must be a non-blank String and is trimmed, so " abc "
                    // yields abc.
                    Optional<String> openId = Optional.ofNullable(tokenAttributes.get(OPENID_CLAIM_NAME))
                        .filter(String.class::isInstance)
                        .map(String.class::cast)
                        .filter(StringUtils::hasText)
                        .map(String::trim);
                    // The provider claim must be a String naming a MiniProgramProvider constant,
                    // e.g. weixin; unknown names give empty.
                    Optional<MiniProgramProvider> provider = Optional.ofNullable(tokenAttributes.get(
                            PROVIDER_CLAIM_NAME))
                        .filter(String.class::isInstance)
                        .map(String.class::cast)
                        .flatMap(MiniProgramProvider::of);
                    // If either claim is missing the plain JWT token is kept, so ordinary JWT
                    // logins still authenticate.
                    if (provider.isEmpty() || openId.isEmpty()) {
                        return jat;
                    }
                    // The copy constructor keeps the token's authenticated flag.
                    return new MiniProgramAuthentication(jat, provider.get(), openId.get());
                });
        }
    }
}
