package run.halo.app.sms.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.sms.exception.SmsError;

/**
 * Sends and checks phone verification codes. There is no SMS gateway here: delivery writes the
 * message to the log.
 */
@Slf4j
@Service
public class SmsService {

    private static final Duration CODE_TTL = Duration.ofMinutes(5);

    private final Cache<String, SentCode> codesByPhone = Caffeine.newBuilder()
        .expireAfterWrite(CODE_TTL)
        .maximumSize(10000)
        .build();

    private final SecureRandom random = new SecureRandom();

    private final Clock clock = Clock.systemUTC();

    /**
     * Makes a 6-digit code for the phone, replacing any earlier one, and delivers it.
     */
    public Mono<SentCode> sendPhoneCode(String phone) {
        return Mono.fromSupplier(() -> {
            var sent = new SentCode(String.format("%06d", random.nextInt(1_000_000)),
                clock.instant().plus(CODE_TTL));
            codesByPhone.put(phone, sent);
            log.info("SMS to {}: your verification code is {}, valid for {} minutes.", phone,
                sent.getCode(), CODE_TTL.toMinutes());
            return sent;
        });
    }

    /**
     * Succeeds once for the phone's current, unexpired code.
     */
    public Mono<Void> verifySmsCode(String phone, String code) {
        return Mono.fromRunnable(() -> {
            var sent = codesByPhone.getIfPresent(phone);
            if (sent == null || !clock.instant().isBefore(sent.getExpiresAt())
                || !sent.getCode().equals(code) || !codesByPhone.asMap().remove(phone, sent)) {
                throw new SmsError("Invalid phone code");
            }
        });
    }

    @Value
    public static class SentCode {

        String code;

        Instant expiresAt;
    }
}
