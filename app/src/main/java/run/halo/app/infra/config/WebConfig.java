/*
 * Sets up the web layer for functional endpoints. It mounts every CustomEndpoint router under its
 * API path and provides the ServerResponse.Context needed to write responses outside a handler. It
 * also installs an exception handler that uses that context to render failures, so the handler
 * depends on the context bean for its codecs.
 */
package run.halo.app.infra.config;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.infra.exception.Exceptions;

@Slf4j
@Configuration
class WebConfig {

    /**
     * Mounts each endpoint under /apis/{group}/{version} of its group version.
     */
    @Bean
    RouterFunction<ServerResponse> customEndpoints(List<CustomEndpoint> endpoints) {
        // Example: group g and version v1 are served under /apis/g/v1. Routers are tried in list
        // order and the first match wins; with no endpoint beans, orElseThrow fails startup.
        return endpoints.stream()
            .map(endpoint -> RouterFunctions.nest(RequestPredicates.path("/apis/"
                    + endpoint.groupVersion().group() + "/" + endpoint.groupVersion().version()),
                endpoint.endpoint()))
            .reduce(RouterFunction::and)
            .orElseThrow();
    }

    @Bean
    ServerResponse.Context serverResponseContext(ServerCodecConfigurer codecConfigurer) {
        // Responses are written straight to the exchange without templates, so only the codec
        // writers are needed and no view resolver is offered.
        return new ServerResponse.Context() {
            @Override
            public List<HttpMessageWriter<?>> messageWriters() {
                return codecConfigurer.getWriters();
            }

            @Override
            public List<ViewResolver> viewResolvers() {
                return List.of();
            }
        };
    }

    /**
     * Answers every error as a JSON problem detail; ahead of Boot's own handler.
     */
    @Bean
    @Order(-2)
    WebExceptionHandler errorResponseHandler(ServerResponse.Context context,
        MessageSource messageSource) {
        return (exchange, ex) -> {
            // A committed response has already sent its status and headers, so the error is passed
            // on instead of writing a second body.
            if (exchange.getResponse().isCommitted()) {
                return Mono.error(ex);
            }
            // A throwable that is not an ErrorResponse gets 500. An ErrorResponse keeps its own
            // status, such as 409 for DuplicateNameException.
            var errorResponse = Exceptions.createErrorResponse(ex,
                HttpStatus.INTERNAL_SERVER_ERROR, exchange, messageSource);
            // Only server errors are logged with their stack trace; client errors such as 409 are
            // answered without logging.
            if (errorResponse.getStatusCode().is5xxServerError()) {
                log.error("Failed to handle {}", exchange.getRequest().getPath(), ex);
            }
            // The problem detail body goes out as JSON through the context's codec writers.
            return ServerResponse.status(errorResponse.getStatusCode())
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(errorResponse.getBody())
                .flatMap(response -> response.writeTo(exchange, context));
        };
    }
}
