package run.halo.app.security;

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
        return Mono.fromRunnable(() -> log.info("Login succeeded: user {} from {}",
            authentication.getName(), IpAddressUtils.getClientIp(exchange.getRequest())));
    }

    public Mono<Void> onLoginFailure(ServerWebExchange exchange, AuthenticationException exception) {
        return Mono.fromRunnable(() -> log.info("Login failed from {}: {}",
            IpAddressUtils.getClientIp(exchange.getRequest()), exception.getMessage()));
    }
}
