/*
 * Contract for saving, finding and removing phone code tokens, keyed by token hash.
 */
package run.halo.app.core.user.service;

import reactor.core.publisher.Mono;

public interface PhoneCodeRepository {

    Mono<Void> save(PhoneCodeToken codeToken);

    Mono<PhoneCodeToken> findByTokenHash(String tokenHash);

    Mono<Void> removeByTokenHash(String tokenHash);
}
