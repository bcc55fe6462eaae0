/*
 * Signs a WeChat mini program client in with a username and password and links its openid to that
 * account. The filter acts only on POST /login/mp/weixin/username: a form converter builds the
 * credentials token, and the inner manager requires a MiniProgramAuthentication already in the
 * reactive security context. The manager checks the password through a user-details delegate,
 * moves the openid binding, then issues a mini program token. The success and failure handlers
 * turn the result or the error into the response. The inner manager is a non-static class because
 * it reads this configurer's injected services.
 */
package run.halo.app.security.authentication.mp.weixin.bind;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AbstractUserDetailsReactiveAuthenticationManager;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UserDetailsRepositoryReactiveAuthenticationManager;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerFormLoginAuthenticationConverter;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.UserConnectionService;
import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.authentication.mp.MiniProgramAuthentication;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationFailureHandler;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationSuccessHandler;
import run.halo.app.security.authentication.mp.MiniProgramConstant;
import run.halo.app.security.authentication.mp.MiniProgramProvider;
import run.halo.app.security.authentication.mp.MiniProgramTokenGenerator;

/**
 * 微信小程序用户名密码登录与绑定的安全配置。
 */
@Slf4j
@Component
@AllArgsConstructor
class WeixinMpUsernameBindSecurityConfigurer implements SecurityConfigurer {

    /**
     * Used only by the delegate to load the account by the submitted username.
     */
    private final ReactiveUserDetailsService userDetailsService;

    /**
     * Must match how stored passwords were encoded, or every password check fails as bad
     * credentials.
     */
    private final PasswordEncoder passwordEncoder;

    private final MiniProgramTokenGenerator tokenGenerator;

    /**
     * Removes the openid's previous link and creates the new one in tryToBindUser.
     */
    private final UserConnectionService connectionService;

    /**
     * Passed to both handlers only, and used to write the response.
     */
    private final ServerResponse.Context context;

    private final MessageSource messageSource;

    @Override
    public void configure(ServerHttpSecurity http) {
        // Built here rather than injected, so it shares this configurer's fields.
        var manager = new UsernameAuthenticationManager();
        var filter = new AuthenticationWebFilter(manager);
        // Reads the credentials from the form fields named username and password by default.
        filter.setServerAuthenticationConverter(new ServerFormLoginAuthenticationConverter());
        // Receives the Authentication returned by the token generator, not the one from the
        // password check.
        filter.setAuthenticationSuccessHandler(new MiniProgramAuthenticationSuccessHandler(context));
        filter.setAuthenticationFailureHandler(
            new MiniProgramAuthenticationFailureHandler(context, messageSource));
        filter.setRequiresAuthenticationMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, "/login/mp/weixin/username")
        );

        // Placed after authorization so the MiniProgramAuthentication from earlier filters is in
        // the context when the manager runs.
        http.addFilterAfter(filter, SecurityWebFiltersOrder.AUTHORIZATION);
    }

    /**
     * Wraps a standard password check and returns a mini program token in place of the delegate's
     * result.
     */
    class UsernameAuthenticationManager implements ReactiveAuthenticationManager {

        /**
         * Does the username lookup and password comparison, and emits the signed-in Authentication
         * or an error.
         */
        private final AbstractUserDetailsReactiveAuthenticationManager delegate;

        /**
         * Fixed at construction and used for every token this manager issues.
         */
        private final Duration tokenTtl;

        /**
         * The delegate loads the user and checks the password with the configured encoder.
         */
        UsernameAuthenticationManager() {
            this.tokenTtl = MiniProgramConstant.TOKEN_TTL;
            var delegate =
                new UserDetailsRepositoryReactiveAuthenticationManager(userDetailsService);
            // Replaces the delegate's default encoder, so passwords are compared with the
            // application's encoder.
            delegate.setPasswordEncoder(passwordEncoder);
            this.delegate = delegate;
        }

        @Override
        public Mono<Authentication> authenticate(Authentication authentication) {
            // Without a MiniProgramAuthentication in the context there is no openid to bind, so
            // the request fails before any password check.
            return ReactiveSecurityContextHolder.getContext()
                .mapNotNull(SecurityContext::getAuthentication)
                .filter(MiniProgramAuthentication.class::isInstance)
                .switchIfEmpty(Mono.error(() ->
                    new InsufficientAuthenticationException("Missing MiniProgram authentication"))
                )
                .cast(MiniProgramAuthentication.class)
                .flatMap(mpa -> {
                    // Read once from the existing mini program authentication, so the binding and
                    // the token use the same openid and provider.
                    String openId = mpa.getOpenId();
                    MiniProgramProvider provider = mpa.getProvider();
                    // Binding happens only after the password check succeeds. Wrong credentials
                    // end here with no binding and no token.
                    return delegate.authenticate(authentication)
                        .flatMap(authenticated -> tryToBindUser(openId, mpa, authenticated.getName())
                            .then(Mono.defer(() -> {
                                // The delegate's authorities are dropped, and the token gets these
                                // three fixed role names under the signed-in user's name.
                                var generateContext =
                                    MiniProgramTokenGenerator.TokenGenerateContext.builder()
                                        .username(authenticated.getName())
                                        .openId(openId)
                                        .ttl(tokenTtl)
                                        .roleNames(
                                            List.of(
                                                "anonymous",
                                                "authenticated",
                                                MiniProgramConstant.SHOP_MP_USER_ROLE
                                            )
                                        )
                                        .provider(provider)
                                        .build();
                                // This result becomes the authentication handed to the success
                                // handler, and a generator error goes to the failure handler.
                                return tokenGenerator.generate(generateContext);
                            }))
                        );
                });
        }

        /**
         * Follows the same rules as the phone flow: skip when the openid is already bound to this
         * user, drop the old link unless the current user is anonymous, then link the openid to
         * the signed-in user.
         */
        private Mono<Void> tryToBindUser(String openId, MiniProgramAuthentication mpa,
            String toBindUsername) {
            // Compared with the signed-in name to decide whether anything changes, and tested for
            // anonymity to decide whether the old link is removed.
            String currentUsername = mpa.getName();
            MiniProgramProvider provider = mpa.getProvider();
            if (Objects.equals(currentUsername, toBindUsername)) {
                // Matching names mean there is nothing to change, and Objects.equals also treats
                // two nulls as equal.
                log.warn("No bound operation required for the same user");
                // An empty result still lets authenticate continue to token generation, because it
                // is followed by then.
                return Mono.empty();
            }
            // For example, with current name alice and signed-in bob, alice's link for this openid
            // is removed and one for bob is created; with an anonymous current name the filter
            // empties the chain, removal is skipped, and the link for bob is still created.
            return Mono.just(currentUsername)
                .filter(Predicate.not(AnonymousUserConst::isAnonymousUser))
                .flatMap(ignored -> connectionService.removeByProviderUserId(provider.getProviderId(),
                    openId))
                .then(Mono.defer(() -> {
                    // The token attributes must contain openid, or DefaultOAuth2User throws and
                    // the request fails.
                    var oauth2User = new DefaultOAuth2User(mpa.getAuthorities(),
                        mpa.getTokenAttributes(), MiniProgramConstant.OPENID_CLAIM_NAME);
                    // The link is keyed by the provider id and the openid held in the built OAuth2
                    // user, and an error here fails the sign-in before any token is issued.
                    return connectionService.createUserConnection(toBindUsername,
                        provider.getProviderId(), oauth2User);
                }))
                .then();
        }
    }
}
