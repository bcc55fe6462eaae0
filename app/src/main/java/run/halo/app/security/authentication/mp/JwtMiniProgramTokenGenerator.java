/*
 * Issues signed JWTs for mini-program logins and wraps them as MiniProgramAuthentication. The
 * encoder is built once from the CryptoService key. Each generate call stamps issue and expiry
 * times and takes the issuer from the current request when one is in the Reactor context. It also
 * adds roles, provider and openid claims, which MiniProgramSecurityConfigurer later reads back to
 * rebuild the authentication.
 */
package run.halo.app.security.authentication.mp;

import static run.halo.app.security.authentication.mp.MiniProgramConstant.OPENID_CLAIM_NAME;
import static run.halo.app.security.authentication.mp.MiniProgramConstant.PROVIDER_CLAIM_NAME;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;

import java.net.URL;
import java.time.Clock;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.security.authentication.CryptoService;

@Component
class JwtMiniProgramTokenGenerator implements MiniProgramTokenGenerator {

    private final CryptoService cryptoService;

    private final JwtEncoder jwtEncoder;

    private final ExternalUrlSupplier externalUrlSupplier;

    /**
     * Time source for the issue instant; defaults to the UTC system clock.
     */
    private Clock clock = Clock.systemUTC();

    JwtMiniProgramTokenGenerator(CryptoService cryptoService, ExternalUrlSupplier externalUrlSupplier) {
        this.cryptoService = cryptoService;
        this.externalUrlSupplier = externalUrlSupplier;
        // The JWK set holds only the key returned by getJwk at construction, and each header's key
        // id is read from the same getJwk call.
        this.jwtEncoder = new NimbusJwtEncoder(new ImmutableJWKSet(new JWKSet(cryptoService.getJwk())));
    }

    @Override
    public Mono<Authentication> generate(TokenGenerateContext generateContext) {
        var issuedAt = clock.instant();
        // Expiry is the issue time plus the context ttl, e.g. issued at 10:00 with a two-hour ttl
        // expires at 12:00.
        var expiresAt = issuedAt.plus(generateContext.ttl());

        // Deferred to reach the subscriber's Reactor context, which may hold the current
        // ServerWebExchange.
        return Mono.deferContextual(c -> {
            // With an exchange, the issuer is the external URL derived from that request;
            // otherwise the configured external URL is used.
            var issuer = ServerWebExchangeContextFilter.getExchange(c)
                .map(exchange -> externalUrlSupplier.getURL(exchange.getRequest()))
                .map(URL::toString)
                .orElseGet(() -> externalUrlSupplier.get().toString());

            var header = JwsHeader.with(SignatureAlgorithm.RS256)
                .keyId(cryptoService.getJwk().getKeyID())
                .build();

            var username = generateContext.username();
            // Duplicates are dropped first, e.g. [a, a, b] becomes [a, b], so the roles claim and
            // the authority list hold the same names once each.
            var roleNames = generateContext.roleNames().stream()
                .distinct()
                .toList();

            var claims = JwtClaimsSet.builder()
                .issuer(issuer)
                .issuedAt(issuedAt)
                .expiresAt(expiresAt)
                .subject(username)
                .claim("roles", roleNames)
                .claim(PROVIDER_CLAIM_NAME, generateContext.provider().name())
                .claim(OPENID_CLAIM_NAME, generateContext.openId())
                .build();
            var jwt = jwtEncoder.encode(JwtEncoderParameters.from(header, claims));

            // Each role becomes a ROLE_-prefixed authority, e.g. b becomes ROLE_b, while the roles
            // claim keeps the bare names.
            var authorities = roleNames.stream()
                .map(roleName -> "ROLE_" + roleName)
                .map(SimpleGrantedAuthority::new)
                .toList();
            return Mono.just(new MiniProgramAuthentication(jwt, authorities, MiniProgramProvider.WEIXIN,
                generateContext.openId()));
        });
    }
}
