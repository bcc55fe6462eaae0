/*
 * Keeps phone code tokens in a bounded Caffeine cache keyed by token hash, and wraps each cache
 * call in a Mono that runs only on subscription.
 */
package run.halo.app.core.user.service.impl;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.PhoneCodeRepository;
import run.halo.app.core.user.service.PhoneCodeToken;

@Component
public class InMemoryPhoneCodeRepository implements PhoneCodeRepository {
    /**
     * An entry is dropped one hour after it is written, or earlier once the cache passes 10000
     * entries, regardless of the token's own expiresAt.
     */
    private final Cache<String, PhoneCodeToken> entries = Caffeine.newBuilder()
        .expireAfterWrite(Duration.ofHours(1))
        .maximumSize(10000)
        .build();

    @Override
    public Mono<Void> save(PhoneCodeToken codeToken) {
        return Mono.fromRunnable(() -> entries.put(codeToken.getTokenHash(), codeToken));
    }

    @Override
    public Mono<PhoneCodeToken> findByTokenHash(String tokenHash) {
        // On a miss getIfPresent returns null, which fromSupplier turns into an empty Mono.
        return Mono.fromSupplier(() ->
            entries.getIfPresent(tokenHash)
        );
    }

    @Override
    public Mono<Void> removeByTokenHash(String tokenHash) {
        return Mono.fromRunnable(() -> entries.invalidate(tokenHash));
    }
}
