/*
 * Declares the asynchronous calls that turn a WeChat mini program login code into a session
 * identity, and a phone code into a phone number.
 */
package run.halo.app.core.user.service;

import lombok.Builder;

import reactor.core.publisher.Mono;

public interface WeChatMiniProgramService {

    Mono<Session> exchangeCode(String code);

    Mono<PhoneNumber> getPhoneNumber(String code);

    @Builder
    record Session(String openId, String unionId, String sessionKey) {
    }

    @Builder
    record PhoneNumber(String phoneNumber, String purePhoneNumber, String countryCode) {
    }

}
