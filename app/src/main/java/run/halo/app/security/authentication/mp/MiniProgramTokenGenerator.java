/*
 * Contract for issuing a mini-program token; the context names the user, roles, provider and
 * openid, and how long the token lives.
 */
package run.halo.app.security.authentication.mp;

import java.time.Duration;
import java.util.Collection;

import lombok.Builder;

import org.springframework.security.core.Authentication;

import reactor.core.publisher.Mono;

public interface MiniProgramTokenGenerator {

    Mono<Authentication> generate(TokenGenerateContext generateContext);

    @Builder
    record TokenGenerateContext(String username, Collection<String> roleNames, MiniProgramProvider provider,
        String openId, Duration ttl) {
    }
}
