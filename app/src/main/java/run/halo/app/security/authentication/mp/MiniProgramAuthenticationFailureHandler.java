/*
 * Turns a failed mini-program authentication into a JSON error response written directly to the
 * exchange. It uses the message source for localized error details and the response context for
 * the message writers.
 */
package run.halo.app.security.authentication.mp;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.Exceptions;

@RequiredArgsConstructor
public class MiniProgramAuthenticationFailureHandler implements ServerAuthenticationFailureHandler {

    private final ServerResponse.Context context;

    private final MessageSource messageSource;

    @Override
    public Mono<Void> onAuthenticationFailure(WebFilterExchange webFilterExchange,
        AuthenticationException exception) {
        var exchange = webFilterExchange.getExchange();
        // Status and body come from the error response the helper builds for this exception, with
        // UNAUTHORIZED passed in as the status.
        var errorResponse = Exceptions.createErrorResponse(exception, HttpStatus.UNAUTHORIZED, exchange, messageSource);
        // writeTo needs the context's message writers to serialize the body.
        return ServerResponse.status(errorResponse.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(errorResponse.getBody())
            .flatMap(response -> response.writeTo(exchange, context));
    }
}
