/*
 * Sets up WeChat mini program login as a reactive security filter chain step. A form POST carrying
 * a code is turned into an unauthenticated token, and the manager exchanges that code through the
 * WeChat service for an openId. It then looks for a user connection bound to that openId under the
 * Weixin provider and builds a token context from it. The token generator's output becomes the
 * authenticated result. Success and failure handlers write the response using the shared response
 * context and message source.
 */
package run.halo.app.security.authentication.mp.weixin.login;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UserDetailsRepositoryReactiveAuthenticationManager;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.UserConnectionService;
import run.halo.app.core.user.service.WeChatMiniProgramService;
import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationFailureHandler;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationSuccessHandler;
import run.halo.app.security.authentication.mp.MiniProgramConstant;
import run.halo.app.security.authentication.mp.MiniProgramProvider;
import run.halo.app.security.authentication.mp.MiniProgramTokenGenerator;

/**
 * A security configurer for WeChat mini program.
 *
 */
@Slf4j
@Component
@Order(0)
@RequiredArgsConstructor
class WeixinMpSecurityConfigurer implements SecurityConfigurer {

    /**
     * Turns the login code into a response whose openId drives the connection lookup and is
     * stamped into every generated token context.
     */
    private final WeChatMiniProgramService weChatMiniProgramService;

    /**
     * Maps the WeChat openId, scoped by the Weixin provider id, to a local user connection; an
     * empty result means the openId is not linked to any user.
     */
    private final UserConnectionService connectionService;

    /**
     * Shared by the success and failure handlers so both render their responses with the same
     * message writers.
     */
    private final ServerResponse.Context context;

    private final MessageSource messageSource;

    private final ReactiveUserDetailsService userDetailsService;

    private final PasswordEncoder passwordEncoder;

    /**
     * Turns the finished token context into the Authentication that the filter hands to the
     * success handler.
     */
    private final MiniProgramTokenGenerator tokenGenerator;

    /**
     * Adds the mini program login filter to the chain at the AUTHENTICATION slot.
     */
    @Override
    public void configure(ServerHttpSecurity http) {
        var authenticationManager = new UserDetailsRepositoryReactiveAuthenticationManager(
            this.userDetailsService);
        authenticationManager.setPasswordEncoder(passwordEncoder);
        authenticationManager.setMessageSource(messageSource);

        var weixinMpAuthenticationManager = new WeixinMpAuthenticationManager();

        // Authentication goes through the WeChat manager below; the converter, handlers and
        // request matcher are then attached to this filter.
        var authenticationWebFilter = new AuthenticationWebFilter(weixinMpAuthenticationManager);
        authenticationWebFilter.setServerAuthenticationConverter(
            new MpCodeAuthenticationConverter());
        authenticationWebFilter.setAuthenticationSuccessHandler(
            new MiniProgramAuthenticationSuccessHandler(context));
        authenticationWebFilter.setAuthenticationFailureHandler(
            new MiniProgramAuthenticationFailureHandler(context, messageSource));
        // Only a POST to /login/mp/weixin runs this filter. Every other request passes through it
        // without an authentication attempt.
        authenticationWebFilter.setRequiresAuthenticationMatcher(ServerWebExchangeMatchers.pathMatchers(
            HttpMethod.POST, "/login/mp/weixin"));
        // Putting the filter at the AUTHENTICATION slot makes the login endpoint resolve before
        // later filters in the chain.
        http.addFilterAt(authenticationWebFilter, SecurityWebFiltersOrder.AUTHENTICATION);
    }

    /**
     * Stateless, so one instance serves all requests to the filter.
     */
    static class MpCodeAuthenticationConverter implements ServerAuthenticationConverter {

        @Override
        public Mono<Authentication> convert(ServerWebExchange exchange) {
            // The code is read from the form body, so the request must be form-encoded. A missing
            // or blank code fails as bad credentials before the WeChat service is ever called.
            return exchange.getFormData()
                .flatMap(formData -> {
                    // If the form repeats the code field, only its first value is used.
                    var code = formData.getFirst("code");
                    // hasText rejects null, empty and whitespace-only values alike, so a code of
                    // three spaces fails here too.
                    if (!StringUtils.hasText(code)) {
                        return Mono.error(new BadCredentialsException("Invalid code"));
                    }
                    return Mono.just(new MpCodeAuthenticationToken(code));
                });
        }
    }

    /**
     * Carries the raw code from the converter to the manager; the manager never returns it as the
     * final result.
     */
    static class MpCodeAuthenticationToken extends AbstractAuthenticationToken {

        @Getter
        private final String code;

        public MpCodeAuthenticationToken(String code) {
            // Null authorities leave the token unauthenticated. It only carries the code from the
            // converter to the manager.
            super((Collection<? extends GrantedAuthority>) null);
            // The code is kept exactly as submitted and is not trimmed or checked again here.
            this.code = code;
        }

        /**
         * The code stands in for both credentials and principal, because no identity is known
         * until WeChat resolves it.
         */
        @Nullable
        @Override
        public Object getCredentials() {
            return code;
        }

        @Nullable
        @Override
        public Object getPrincipal() {
            return code;
        }
    }

    /**
     * Non-static so it can reach the outer class's services and token generator.
     */
    class WeixinMpAuthenticationManager implements ReactiveAuthenticationManager {

        /**
         * Every token issued here, linked or not, gets this same lifetime.
         */
        private final Duration tokenTtl = MiniProgramConstant.TOKEN_TTL;

        /**
         * Exchanges the code, looks up a linked connection and builds one token context. If
         * exchangeCode completes empty, the whole result is empty, and its errors pass on to the
         * failure handler. For example, an openId linked to username U gets a context for U with
         * the roles anonymous, authenticated and the shop mini program user role. An unlinked
         * openId gets the anonymous principal with only the shop anonymous role, but its openId is
         * still recorded.
         */
        @Override
        public Mono<Authentication> authenticate(Authentication authentication) {
            // Any other token type yields an empty result rather than an error.
            return Mono.justOrEmpty(authentication)
                .filter(MpCodeAuthenticationToken.class::isInstance)
                .cast(MpCodeAuthenticationToken.class)
                .flatMap(auth -> weChatMiniProgramService.exchangeCode(auth.getCode()))
                .flatMap(loginResponse -> connectionService.getByProviderUserId(
                        MiniProgramProvider.WEIXIN.getProviderId(),
                        loginResponse.openId())
                    .map(userConnection -> MiniProgramTokenGenerator.TokenGenerateContext.builder()
                        .username(userConnection.getSpec().getUsername())
                        .ttl(tokenTtl)
                        .roleNames(List.of("anonymous",
                            "authenticated", MiniProgramConstant.SHOP_MP_USER_ROLE))
                        .provider(MiniProgramProvider.WEIXIN)
                        .openId(loginResponse.openId())
                        .build()
                    )
                    .switchIfEmpty(Mono.fromSupplier(
                        () -> MiniProgramTokenGenerator.TokenGenerateContext.builder()
                            .username(AnonymousUserConst.PRINCIPAL)
                            .ttl(tokenTtl)
                            .roleNames(List.of(MiniProgramConstant.SHOP_MP_ANONYMOUS_ROLE))
                            .openId(loginResponse.openId())
                            .provider(MiniProgramProvider.WEIXIN)
                            .build()
                        )
                    )
                )
                .flatMap(tokenGenerator::generate);
        }
    }
}
