/*
 * Builds the single reactive security filter chain and the beans around it: a session-backed
 * context store, an exchange-context filter, a delegating password encoder, a user lookup over the
 * extension store and a login rate limiter registry. Bearer JWTs are checked by the resource
 * server against the public half of CryptoService's key. The security context lives in the web
 * session. SecurityConfigurer beans add their parts to the same ServerHttpSecurity before it is
 * built.
 */
package run.halo.app.security;

import com.nimbusds.jose.JOSEException;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.jwt.NimbusReactiveJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.security.oauth2.server.resource.authentication.ReactiveJwtAuthenticationConverterAdapter;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.security.authentication.CryptoService;
import run.halo.app.security.authentication.SecurityConfigurer;

@Configuration
class SecurityConfig {

    /**
     * Bearer tokens are checked against CryptoService's key, and their "roles" claim becomes
     * ROLE_ authorities. Console APIs need the admin role; elsewhere the handlers decide.
     */
    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ObjectProvider<SecurityConfigurer> configurers, CryptoService cryptoService,
        ServerSecurityContextRepository securityContextRepository) throws JOSEException {
        // A token claim roles: ["admin"] becomes the authority ROLE_admin, which hasRole("admin")
        // below matches because hasRole adds the prefix itself.
        var authoritiesConverter = new JwtGrantedAuthoritiesConverter();
        authoritiesConverter.setAuthoritiesClaimName("roles");
        authoritiesConverter.setAuthorityPrefix("ROLE_");
        var jwtConverter = new JwtAuthenticationConverter();
        jwtConverter.setJwtGrantedAuthoritiesConverter(authoritiesConverter);
        // Only the public key is given, so this decoder can verify signatures but not make tokens.
        // A JOSEException from converting the key fails creation of the chain bean.
        var jwtDecoder = NimbusReactiveJwtDecoder
            .withPublicKey(cryptoService.getJwk().toRSAPublicKey())
            .build();
        // CSRF, basic auth and the built-in form login are off, so this chain serves no default
        // login page. The console pattern matches a first segment such as console.api.halo.run
        // under /apis. Every other path is allowed here and left to its handler.
        http.securityContextRepository(securityContextRepository)
            .csrf(ServerHttpSecurity.CsrfSpec::disable)
            .httpBasic(ServerHttpSecurity.HttpBasicSpec::disable)
            .formLogin(ServerHttpSecurity.FormLoginSpec::disable)
            .authorizeExchange(exchanges -> exchanges
                .pathMatchers("/apis/console.api.*/**").hasRole("admin")
                .anyExchange().permitAll())
            .oauth2ResourceServer(resourceServer -> resourceServer.jwt(jwt -> jwt
                .jwtDecoder(jwtDecoder)
                .jwtAuthenticationConverter(new ReactiveJwtAuthenticationConverterAdapter(jwtConverter))));
        // Configurers run after the base settings, in bean order, and all must run before build()
        // for their filters to be part of the chain.
        configurers.orderedStream().forEach(configurer -> configurer.configure(http));
        return http.build();
    }

    @Bean
    ServerSecurityContextRepository securityContextRepository() {
        // Storing the context in the WebSession lets one login last across requests that share the
        // session cookie.
        return new WebSessionServerSecurityContextRepository();
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    ServerWebExchangeContextFilter serverWebExchangeContextFilter() {
        // Highest precedence puts the exchange into the Reactor context before any later filter or
        // handler reads it from there.
        return new ServerWebExchangeContextFilter();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        // Stored hashes must carry an id prefix such as {bcrypt} so the delegating encoder can
        // pick the matching algorithm.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    /**
     * Users of the extension store, with their role names as ROLE_ authorities.
     */
    @Bean
    ReactiveUserDetailsService userDetailsService(ReactiveExtensionClient client) {
        // Null password and null role set are replaced with empty values because the builder
        // rejects nulls. roles() adds ROLE_ itself and refuses names already starting with it, so
        // role "admin" becomes ROLE_admin.
        return username -> client.fetch(User.class, username)
            .map(user -> org.springframework.security.core.userdetails.User.withUsername(username)
                .password(Objects.requireNonNullElse(user.getSpec().getPassword(), ""))
                .roles(Objects.requireNonNullElse(user.getSpec().getRoles(), Set.<String>of())
                    .toArray(String[]::new))
                .build());
    }

    /**
     * "authentication": five login attempts a minute for each limiter, which callers keep per
     * client IP.
     */
    @Bean
    RateLimiterRegistry rateLimiterRegistry() {
        // A zero timeout means a call beyond the five permits is refused at once instead of
        // waiting for the next one-minute window.
        return RateLimiterRegistry.of(Map.of("authentication", RateLimiterConfig.custom()
            .limitForPeriod(5)
            .limitRefreshPeriod(Duration.ofMinutes(1))
            .timeoutDuration(Duration.ZERO)
            .build()));
    }
}
