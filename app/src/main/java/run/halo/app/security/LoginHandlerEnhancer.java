/*
 * Login hooks that write the outcome to the log with the client address from IpAddressUtils. Each
 * returns a Mono, and nothing is logged until the caller subscribes to it.
 */
package run.halo.app.security;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.IpAddressUtils;

/**
 * Records the outcome of each login in the log.
 */
@Slf4j
@Component
public class LoginHandlerEnhancer {

    public Mono<Void> onLoginSuccess(ServerWebExchange exchange, Authentication authentication) {
        // The log call is deferred into the Mono, so calling this method alone logs nothing.
        return Mono.fromRunnable(() -> log.info("Login succeeded: user {} from {}",
            authentication.getName(), IpAddressUtils.getClientIp(exchange.getRequest())));
    }

    /**
     * Who tried is the form's phone or username.
     */
    public Mono<Void> onLoginFailure(ServerWebExchange exchange, AuthenticationException exception) {
        // Reads the failed request's form body. The phone is logged if present, else the username.
        // If both are absent, requireNonNullElse throws a NullPointerException inside the Mono.
        return exchange.getFormData()
            .doOnNext(form -> log.info("Login failed: {} from {}: {}",
                Objects.requireNonNullElse(form.getFirst("phone"), form.getFirst("username")),
                IpAddressUtils.getClientIp(exchange.getRequest()), exception.getMessage()))
            .then();
    }
}
