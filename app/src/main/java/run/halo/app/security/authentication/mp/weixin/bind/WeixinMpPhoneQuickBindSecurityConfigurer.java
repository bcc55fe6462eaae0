/*
 * Handles WeChat mini program quick login by phone: a POST to /login/mp/weixin/phone-quick carries
 * a form field "code", which is wrapped in an unauthenticated token. That token is only accepted
 * when the reactive security context already holds a MiniProgramAuthentication. The manager trades
 * the code for a phone number through the WeChat mini program service and accepts only +86
 * mainland numbers. It then finds the user owning that phone or registers a new one under the
 * system registration settings, binds the caller's openid to that user, and returns a freshly
 * generated mini program token. The shared mini program handlers write the success and failure
 * responses.
 */
package run.halo.app.security.authentication.mp.weixin.bind;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserConnectionService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.core.user.service.WeChatMiniProgramService;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.infra.exception.DuplicateNameException;
import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.authentication.mp.MiniProgramAuthentication;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationFailureHandler;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationSuccessHandler;
import run.halo.app.security.authentication.mp.MiniProgramConstant;
import run.halo.app.security.authentication.mp.MiniProgramProvider;
import run.halo.app.security.authentication.mp.MiniProgramTokenGenerator;
import run.halo.app.security.authentication.phone.PhoneUserDetailsService;

/**
 * 微信小程序手机号一键授权登录与绑定的安全配置。
 * <p>
 * 前端将手机号授权码 code 提交至此接口。
 * 接口通过 code 换取手机号，根据手机号自动登录或注册账号，并完成当前 openid 的绑定。
 *
 * @see WeixinMpPhoneQuickBindSecurityConfigurer.PhoneQuickAuthenticationManager
 */
@Slf4j
@Component
@AllArgsConstructor
class WeixinMpPhoneQuickBindSecurityConfigurer implements SecurityConfigurer {

    private final WeChatMiniProgramService weChatMiniProgramService;
    private final PhoneUserDetailsService phoneUserDetailsService;
    private final UserService userService;
    private final UserConnectionService userConnectionService;
    private final MiniProgramTokenGenerator tokenGenerator;
    private final SystemConfigFetcher systemConfigFetcher;
    private final ServerResponse.Context context;
    private final MessageSource messageSource;

    @Override
    public void configure(ServerHttpSecurity http) {
        // The manager is an inner, non-static class, so it reaches the injected services held by
        // this configurer.
        var manager = new PhoneQuickAuthenticationManager();
        var filter = new AuthenticationWebFilter(manager);
        filter.setServerAuthenticationConverter(new PhoneQuickAuthenticationConverter());
        filter.setAuthenticationSuccessHandler(new MiniProgramAuthenticationSuccessHandler(context));
        filter.setAuthenticationFailureHandler(
            new MiniProgramAuthenticationFailureHandler(context, messageSource));
        // Only POST requests to this exact path start authentication; every other request passes
        // through the filter untouched.
        filter.setRequiresAuthenticationMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, "/login/mp/weixin/phone-quick")
        );
        // Registered after the AUTHORIZATION filter, so the manager reads a security context that
        // earlier filters have already populated.
        http.addFilterAfter(filter, SecurityWebFiltersOrder.AUTHORIZATION);
    }

    /**
     * 认证过滤阶段使用的临时认证令牌，存储前端提交的 phone code。
     */
    static class PhoneQuickAuthenticationToken extends AbstractAuthenticationToken {

        private final String code;

        /**
         * Tokens built from a code are always unauthenticated; the principal and the credentials
         * both return the raw code.
         */
        PhoneQuickAuthenticationToken(String code) {
            this(code, List.of());
            setAuthenticated(false);
        }

        private PhoneQuickAuthenticationToken(String code,
            Collection<? extends GrantedAuthority> authorities) {
            super(authorities);
            this.code = code;
        }

        @Override
        public Object getCredentials() {
            return this.code;
        }

        @Override
        public Object getPrincipal() {
            return this.code;
        }

        String getCode() {
            return code;
        }
    }

    /**
     * 解析表单请求中的 phone code 并生成临时认证令牌。
     */
    static class PhoneQuickAuthenticationConverter implements ServerAuthenticationConverter {

        @Override
        public Mono<Authentication> convert(ServerWebExchange exchange) {
            // The body is read as form data, and getFirst takes the first value when "code" is
            // repeated. A missing, empty or whitespace-only code fails with
            // BadCredentialsException before the manager is called.
            return exchange.getFormData()
                .flatMap(form -> {
                    String code = form.getFirst("code");
                    if (!StringUtils.hasText(code)) {
                        return Mono.error(new BadCredentialsException("Invalid code"));
                    }
                    return Mono.just(new PhoneQuickAuthenticationToken(code));
                });
        }
    }

    /**
     * 将 phone code 换手机号再登录或注册的认证管理器
     */
    class PhoneQuickAuthenticationManager implements ReactiveAuthenticationManager {

        /**
         * Counts retries, not attempts: a DuplicateNameException can lead to at most four
         * createUser calls in total.
         */
        private static final int MAX_USER_CREATE_RETRIES = 3;

        private final Duration tokenTtl = MiniProgramConstant.TOKEN_TTL;

        @Override
        public Mono<Authentication> authenticate(Authentication authentication) {
            // A request with no security context, or whose authentication is not a
            // MiniProgramAuthentication, fails with InsufficientAuthenticationException. Any token
            // type other than PhoneQuickAuthenticationToken then fails with
            // AuthenticationServiceException.
            return ReactiveSecurityContextHolder.getContext()
                .mapNotNull(SecurityContext::getAuthentication)
                .filter(MiniProgramAuthentication.class::isInstance)
                .switchIfEmpty(Mono.error(() ->
                    new InsufficientAuthenticationException(
                        "Missing MiniProgram authentication"))
                )
                .cast(MiniProgramAuthentication.class)
                .flatMap(mpa -> Mono.justOrEmpty(authentication)
                    .filter(PhoneQuickAuthenticationToken.class::isInstance)
                    .cast(PhoneQuickAuthenticationToken.class)
                    .switchIfEmpty(
                        Mono.error(() ->
                            new AuthenticationServiceException(
                                "Invalid mini program phone quick authentication"))
                    )
                    .flatMap(token -> authenticatePhoneQuick(token, mpa))
                );
        }

        private Mono<Authentication> authenticatePhoneQuick(PhoneQuickAuthenticationToken authentication,
            MiniProgramAuthentication miniProgramAuthentication) {
            // Only the WEIXIN provider is handled, since the phone number is resolved through the
            // WeChat service alone.
            if (miniProgramAuthentication.getProvider() != MiniProgramProvider.WEIXIN) {
                return Mono.error(new AuthenticationServiceException(
                    "Mini program provider is not supported for phone quick binding"));
            }

            // Looks the phone up first. Mono.defer keeps registration from being assembled unless
            // the lookup is empty. Binding must finish before the token is generated, so a failed
            // bind yields no token.
            return weChatMiniProgramService.getPhoneNumber(authentication.getCode())
                .map(this::normalizePhoneNumber)
                .flatMap(phone -> resolveUsernameByPhone(phone)
                    .switchIfEmpty(
                        Mono.defer(() -> registerUserByPhone(phone)
                            .map(user -> user.getMetadata().getName())))
                    .flatMap(username -> tryToBindUser(miniProgramAuthentication.getOpenId(),
                        miniProgramAuthentication, username)
                        .then(generateAuthenticatedToken(miniProgramAuthentication, username)))
                );
        }

        /**
         * Throwing inside map turns into an error signal on the stream. For example, countryCode
         * "86" with purePhoneNumber "13800138000" passes, while countryCode "1" or a 10-digit
         * number is rejected.
         */
        private String normalizePhoneNumber(WeChatMiniProgramService.PhoneNumber phoneNumber) {
            String phone = phoneNumber.purePhoneNumber();
            if (!Objects.equals("86", phoneNumber.countryCode())
                || !isChinaMainlandPhone(phone)) {
                throw new AuthenticationServiceException(
                    "Unsupported phone number returned from WeChat mini program");
            }
            return phone;
        }

        private boolean isChinaMainlandPhone(String phone) {
            // Requires exactly 11 digits with a leading 1. "13800138000" matches, but
            // "138001380001" (12 digits) and "23800138000" do not; null is rejected without
            // calling matches.
            return phone != null && phone.matches("^1\\d{10}$");
        }

        private Mono<String> resolveUsernameByPhone(String phone) {
            return phoneUserDetailsService.findByPhone(phone)
                .map(UserDetails::getUsername);
        }

        private Mono<User> registerUserByPhone(String phone) {
            // Three checks run in order: settings missing, registration disabled, blank default
            // role. An earlier error is not an empty signal, so later switchIfEmpty steps do not
            // replace it. These ServerWebInputException errors are not AuthenticationException
            // subclasses.
            return systemConfigFetcher.fetch("user", SystemSetting.User.class)
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "User registration settings are not configured.")))
                .filter(SystemSetting.User::isAllowRegistration)
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "The registration is not allowed by the administrator.")))
                .filter(setting -> StringUtils.hasText(setting.getDefaultRole()))
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "The default role is not configured by the administrator.")))
                .flatMap(setting -> Mono.defer(() -> createRandomUser(phone, setting.getDefaultRole()))
                    .retryWhen(
                        Retry.max(MAX_USER_CREATE_RETRIES)
                            .filter(DuplicateNameException.class::isInstance)));
        }

        private Mono<User> createRandomUser(String phone, String defaultRole) {
            User user = new User();
            user.setMetadata(new Metadata());
            // Only a name prefix is set here, so the user is created without a fixed name.
            user.getMetadata().setGenerateName("wxmp-");
            user.setSpec(new User.UserSpec());
            user.getSpec().setPhone(phone);
            user.getSpec().setEmail("");
            user.getSpec().setEmailVerified(false);
            // The phone has already passed the 11-digit check, so taking the last four characters
            // is safe: "13800138000" gives "游客8000".
            String displayName = "游客" + phone.substring(phone.length() - 4);
            user.getSpec().setDisplayName(displayName);
            // The email is left as an empty string and marked unverified, since only the phone is
            // known at registration.
            user.getSpec().setRegisteredAt(Instant.now());
            return userService.createUser(user, Set.of(defaultRole));
        }

        private Mono<Authentication> generateAuthenticatedToken(MiniProgramAuthentication mpa,
            String username) {
            // The new token is issued for the resolved username but keeps the openId and provider
            // of the existing mini program authentication. It always carries the same three roles,
            // whatever roles the user holds.
            return tokenGenerator.generate(
                MiniProgramTokenGenerator.TokenGenerateContext.builder()
                    .username(username)
                    .openId(mpa.getOpenId())
                    .ttl(tokenTtl)
                    .roleNames(List.of("anonymous",
                        "authenticated",
                        MiniProgramConstant.SHOP_MP_USER_ROLE))
                    .provider(mpa.getProvider())
                    .build()
            );
        }

        private Mono<Void> tryToBindUser(String openId, MiniProgramAuthentication mpa,
            String toBindUsername) {
            // The current name comes from the existing mini program authentication; when it
            // already equals the target user, nothing is written.
            String currentUsername = mpa.getName();
            MiniProgramProvider provider = mpa.getProvider();
            if (Objects.equals(currentUsername, toBindUsername)) {
                log.debug("Skip phone quick binding because user is already bound to "
                    + "the same account");
                return Mono.empty();
            }
            // For a non-anonymous caller, the existing connection for this provider and openid is
            // removed first. For an anonymous caller that step is skipped and only a new
            // connection is created.
            return Mono.just(currentUsername)
                .filter(Predicate.not(AnonymousUserConst::isAnonymousUser))
                .flatMap(ignored -> userConnectionService.removeByProviderUserId(
                    provider.getProviderId(), openId))
                .then(Mono.defer(() -> {
                    var oauth2User = new DefaultOAuth2User(mpa.getAuthorities(),
                        mpa.getTokenAttributes(), MiniProgramConstant.OPENID_CLAIM_NAME);
                    return userConnectionService.createUserConnection(
                        toBindUsername, provider.getProviderId(), oauth2User);
                }))
                .then();
        }
    }
}
