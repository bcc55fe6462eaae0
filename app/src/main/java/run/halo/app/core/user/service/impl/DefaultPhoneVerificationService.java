/*
 * Sends SMS verification codes and tracks each one through an opaque token. sendVerificationCode
 * resolves the phone's owner and asks SmsService to send a code. It then stores a PhoneCodeToken
 * under the SHA-512 hash of a fresh random token and returns the raw token. getCodeToken and
 * removeCodeToken rehash the caller's token to reach the same entry, so stored entries hold only
 * the hash.
 */
package run.halo.app.core.user.service.impl;

import java.time.Clock;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.security.core.token.Sha512DigestUtils;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.PhoneCodeRepository;
import run.halo.app.core.user.service.PhoneCodeToken;
import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.sms.service.SmsService;

@Service
public class DefaultPhoneVerificationService implements PhoneVerificationService {

    private final ReactiveExtensionClient client;
    private final SmsService smsService;
    private final PhoneCodeRepository phoneCodeRepository;
    /**
     * Read only by getCodeToken for the expiry check; setClock swaps it from within the package.
     */
    private Clock clock = Clock.systemDefaultZone();

    public DefaultPhoneVerificationService(ReactiveExtensionClient client,
            SmsService smsService, PhoneCodeRepository phoneCodeRepository) {
        this.client = client;
        this.smsService = smsService;
        this.phoneCodeRepository = phoneCodeRepository;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Mono<String> sendVerificationCode(String phone) {
        // If several users share the phone, the first one in the default sort order wins. If none
        // match, the code is still sent and the entry is recorded under the anonymous principal.
        var listOptions = ListOptions.builder()
            .andQuery(QueryFactory.equal("spec.phone", phone))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        // explicitly check the user is exists by phone number and return the username
        return client.listAll(User.class, listOptions, ExtensionUtil.defaultSort())
            .next()
            .map(user -> user.getMetadata().getName())
            .defaultIfEmpty(AnonymousUserConst.PRINCIPAL)
            .flatMap(username -> smsService.sendPhoneCode(phone)
                .flatMap(sentResult -> {
                    // Runs only after the SMS send succeeds, so a failed send stores nothing.
                    var token = generateToken();
                    var tokenHash = hashToken(token);
                    var entry = new PhoneCodeToken();
                    entry.setTokenHash(tokenHash);
                    entry.setCode(sentResult.getCode());
                    entry.setPhone(phone);
                    entry.setUsername(username);
                    // Expiry comes from the SMS result rather than from a window fixed here.
                    entry.setExpiresAt(sentResult.getExpiresAt());
                    return phoneCodeRepository.save(entry).thenReturn(token);
                })
            );
    }

    @Override
    public Mono<PhoneCodeToken> getCodeToken(String token) {
        // Expired entries become empty; because isBefore is strict, an entry is already rejected
        // at its exact expiresAt instant.
        return phoneCodeRepository.findByTokenHash(hashToken(token))
            .filter(codeToken -> clock.instant().isBefore(codeToken.getExpiresAt()));
    }

    @Override
    public Mono<Void> removeCodeToken(String token) {
        return phoneCodeRepository.removeByTokenHash(hashToken(token));
    }

    private static String hashToken(String token) {
        return Sha512DigestUtils.shaHex(token);
    }

    private static String generateToken() {
        // Sixty-four alphanumeric characters, returned raw to the caller while only the hash is
        // stored.
        return RandomStringUtils.secure().nextAlphanumeric(64);
    }
}
