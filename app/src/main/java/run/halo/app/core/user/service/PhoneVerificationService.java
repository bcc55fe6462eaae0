package run.halo.app.core.user.service;

import reactor.core.publisher.Mono;

/**
 * Callers hold only the returned token; the code itself is kept server-side and looked up by that
 * token.
 */
public interface PhoneVerificationService {

    /**
     * Sends verification code to user.
     *
     * @param phone is phone number.
     */
    Mono<String> sendVerificationCode(String phone);

    /**
     * Retrieves code token by token.
     *
     * @param token is the token returned when the code was sent.
     */
    Mono<PhoneCodeToken> getCodeToken(String token);

    /**
     * Deletes code token.
     *
     * @param token is the token returned when the code was sent.
     */
    Mono<Void> removeCodeToken(String token);
}
