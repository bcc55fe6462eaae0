/*
 * Exposes a functional endpoint that starts phone login by sending a verification code through
 * PhoneVerificationService.
 */
package run.halo.app.security.authentication.phone;

import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.PhoneVerificationService;

@Configuration
class PhoneCodeEndpointConfig {

    /**
     * POST /login/phone/code with form field phone: sends a code and answers the token that
     * looks it up.
     */
    @Bean
    RouterFunction<ServerResponse> phoneCodeRoute(PhoneVerificationService verificationService) {
        // mapNotNull drops an absent field, and filter drops a blank one. switchIfEmpty then turns
        // both cases into a ServerWebInputException, a 400, before any code is sent. On success,
        // the service's token is returned as the JSON object {"token": ...}.
        return RouterFunctions.route(RequestPredicates.POST("/login/phone/code"),
            request -> request.formData()
                .mapNotNull(form -> form.getFirst("phone"))
                .filter(StringUtils::hasText)
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Phone is required")))
                .flatMap(verificationService::sendVerificationCode)
                .flatMap(token -> ServerResponse.ok().bodyValue(Map.of("token", token))));
    }
}
