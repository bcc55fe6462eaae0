/*
 * Adds phone-and-SMS-code login to the reactive security chain. configure installs an
 * AuthenticationWebFilter at the form-login position that handles only POST /login/phone, reading
 * the phone and phoneCode form fields into an unauthenticated username/password token. For each
 * attempt the resolver hands out a new PhoneLoginAuthenticationManager gated by a rate limiter for
 * the client's IP. The manager verifies the SMS code, finds the user bound to the phone and checks
 * account status. Success and failure both run the LoginHandlerEnhancer first, then redirect to
 * /uc or back to the phone login page with an error code.
 */
package run.halo.app.security.authentication.phone;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.ReactiveAuthenticationManagerResolver;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.web.server.DefaultServerRedirectStrategy;
import org.springframework.security.web.server.ServerRedirectStrategy;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.ServerFormLoginAuthenticationConverter;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.security.LoginHandlerEnhancer;
import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.authentication.exception.TooManyRequestsException;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.service.SmsService;

@Component
class PhoneLoginSecurityConfigurer implements SecurityConfigurer {

    private static final Logger log = LoggerFactory.getLogger(PhoneLoginSecurityConfigurer.class);

    private final PhoneUserDetailsService userDetailsService;

    private final SmsService smsService;

    private final LoginHandlerEnhancer loginHandlerEnhancer;

    private final RateLimiterRegistry rateLimiterRegistry;

    /**
     * Used by the filter to store the security context after a successful login.
     */
    private final ServerSecurityContextRepository securityContextRepository;

    PhoneLoginSecurityConfigurer(
        PhoneUserDetailsService userDetailsService,
        SmsService smsService,
        LoginHandlerEnhancer loginHandlerEnhancer,
        RateLimiterRegistry rateLimiterRegistry,
        ServerSecurityContextRepository securityContextRepository) {
        this.userDetailsService = userDetailsService;
        this.smsService = smsService;
        this.loginHandlerEnhancer = loginHandlerEnhancer;
        this.rateLimiterRegistry = rateLimiterRegistry;
        this.securityContextRepository = securityContextRepository;
    }

    @Override
    public void configure(ServerHttpSecurity http) {
        AuthenticationWebFilter filter =
            new AuthenticationWebFilter(new PhoneAuthenticationManagerResolver());
        // Requests with any other method or path pass through this filter untouched.
        filter.setRequiresAuthenticationMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, "/login/phone"));
        // The standard form converter is reused with renamed fields: phone becomes the token's
        // name and phoneCode its credentials, which authenticate reads back.
        var converter = new ServerFormLoginAuthenticationConverter();
        converter.setUsernameParameter("phone");
        converter.setPasswordParameter("phoneCode");
        filter.setServerAuthenticationConverter(converter);

        var successHandler = new AuthenticationSuccessHandler("/uc");
        var failureHandler = new AuthenticationFailureHandler();
        filter.setAuthenticationSuccessHandler(successHandler);
        filter.setAuthenticationFailureHandler(failureHandler);
        // AuthenticationWebFilter otherwise uses a no-op repository, so the login would not
        // outlive the request.
        filter.setSecurityContextRepository(securityContextRepository);

        // Placed at the FORM_LOGIN slot so it runs where the username/password login filter would.
        http.addFilterAt(filter, SecurityWebFiltersOrder.FORM_LOGIN);
    }

    /**
     * Resolved once per authentication attempt, so each attempt takes a permission from the
     * limiter for the client's IP.
     */
    class PhoneAuthenticationManagerResolver
        implements ReactiveAuthenticationManagerResolver<ServerWebExchange> {

        @Override
        public Mono<ReactiveAuthenticationManager> resolve(ServerWebExchange exchange) {
            // transformDeferred applies the limiter when the Mono is subscribed, that is, once per
            // attempt. A refused permission surfaces as RequestNotPermitted and is mapped to
            // TooManyRequestsException so that the failure handler can redirect with
            // rate-limit-exceeded.
            return Mono.<ReactiveAuthenticationManager>just(new PhoneLoginAuthenticationManager())
                .transformDeferred(createIpBasedRateLimiter(exchange))
                .onErrorMap(RequestNotPermitted.class, e -> new TooManyRequestsException(e));
        }
    }

    /**
     * Authenticates an unauthenticated token that carries the phone as its name and the SMS code
     * as its credentials.
     */
    class PhoneLoginAuthenticationManager implements ReactiveAuthenticationManager {

        /**
         * Throws for locked, disabled, expired or credentials-expired accounts, which fails the
         * Mono.
         */
        private final UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();

        @Override
        public Mono<Authentication> authenticate(Authentication authentication) {
            // The cast relies on the configured form converter producing a
            // UsernamePasswordAuthenticationToken.
            var phoneLoginAuthentication = (UsernamePasswordAuthenticationToken) authentication;
            var phone = phoneLoginAuthentication.getName();
            var phoneCode = (String) phoneLoginAuthentication.getCredentials();
            // Blank inputs fail at once, before any SMS verification call.
            if (!StringUtils.hasText(phone)) {
                return Mono.error(new BadCredentialsException("Phone is empty"));
            }
            if (!StringUtils.hasText(phoneCode)) {
                return Mono.error(new BadCredentialsException("Phone code is empty"));
            }

            // Order matters: the code is verified before the user lookup, and defer keeps
            // findByPhone from running when verification fails. Only SmsError is turned into
            // BadCredentialsException; other errors pass through unchanged. An empty lookup means
            // no user has this phone.
            return smsService.verifySmsCode(phone, phoneCode)
                .onErrorResume(SmsError.class,
                    e -> Mono.error(new BadCredentialsException("Phone code is invalid")))
                .then(Mono.defer(() -> userDetailsService.findByPhone(phone)))
                .switchIfEmpty(Mono.error(() -> new BadCredentialsException("Phone is not bound")))
                .doOnNext(userDetailsChecker::check)
                .map(userDetails -> UsernamePasswordAuthenticationToken.authenticated(
                    userDetails, userDetails.getPassword(), userDetails.getAuthorities()));
        }
    }

    /**
     * Runs the login enhancer, then redirects to the location passed in, which is /uc here.
     */
    class AuthenticationSuccessHandler extends RedirectServerAuthenticationSuccessHandler {

        public AuthenticationSuccessHandler(String location) {
            super(location);
        }

        @Override
        public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange,
            Authentication authentication) {
            return loginHandlerEnhancer.onLoginSuccess(webFilterExchange.getExchange(),
                authentication)
                .then(super.onAuthenticationSuccess(webFilterExchange, authentication));
        }
    }

    /**
     * Runs the login enhancer, then picks the redirect by exception type. Bad credentials give
     * error=invalid-credential and rate limiting gives error=rate-limit-exceeded. Anything else,
     * such as an account status failure, gives a bare error flag.
     */
    class AuthenticationFailureHandler implements ServerAuthenticationFailureHandler {

        private final ServerRedirectStrategy redirectStrategy = new DefaultServerRedirectStrategy();

        @Override
        public Mono<Void> onAuthenticationFailure(WebFilterExchange webFilterExchange,
            AuthenticationException exception) {
            return loginHandlerEnhancer.onLoginFailure(webFilterExchange.getExchange(), exception)
                .then(Mono.defer(() -> {
                    var location = URI.create("/login?method=phone&error");
                    if (exception instanceof BadCredentialsException) {
                        location = URI.create("/login?method=phone&error=invalid-credential");
                    }
                    if (exception instanceof TooManyRequestsException) {
                        location = URI.create("/login?method=phone&error=rate-limit-exceeded");
                    }
                    return this.redirectStrategy.sendRedirect(webFilterExchange.getExchange(),
                        location);
                }));
        }
    }

    /**
     * Create a RateLimiterOperator based on the client's IP address.
     *
     * @param exchange the ServerWebExchange to extract the client IP from
     * @return a RateLimiterOperator for the client's IP address
     */
    private <T> RateLimiterOperator<T> createIpBasedRateLimiter(ServerWebExchange exchange) {
        // The limiter name embeds the client IP, and the registry returns the same limiter for the
        // same name. All attempts from one address therefore share its permits under the
        // authentication configuration.
        var clientIp = IpAddressUtils.getClientIp(exchange.getRequest());
        var rateLimiter =
            rateLimiterRegistry.rateLimiter("phone-authentication-from-ip-" + clientIp,
                "authentication");
        // Metrics are read only when debug logging is on.
        if (log.isDebugEnabled()) {
            var metrics = rateLimiter.getMetrics();
            log.debug("Phone authentication with Rate Limiter: {}, available permissions: {}, "
                    + "number of waiting threads: {}",
                rateLimiter, metrics.getAvailablePermissions(),
                metrics.getNumberOfWaitingThreads());
        }
        return RateLimiterOperator.of(rateLimiter);
    }
}
