/*
 * Declares reactive storage operations for persistent remember-me tokens, keyed by series, where
 * each call returns a Mono that signals completion or emits the looked-up token.
 */
package run.halo.app.security.authentication.rememberme;

import java.time.Instant;

import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;

import reactor.core.publisher.Mono;

public interface PersistentRememberMeTokenRepository {

    Mono<Void> createNewToken(PersistentRememberMeToken token);

    Mono<Void> updateToken(String series, String tokenValue, Instant lastUsed);

    Mono<PersistentRememberMeToken> getTokenForSeries(String seriesId);

    /**
     * Works by username rather than by series, unlike removeToken below.
     */
    Mono<Void> removeUserTokens(String username);

    Mono<Void> removeToken(String series);

}
