package run.halo.app.infra.exception;

import java.util.Locale;
import java.util.Objects;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.ErrorResponse;
import org.springframework.web.server.ServerWebExchange;

public final class Exceptions {

    private Exceptions() {
    }

    /**
     * An ErrorResponse keeps its own status and its detail, translated where the message source
     * knows its code; any other throwable gets the given status and its message as detail.
     */
    public static ErrorResponse createErrorResponse(Throwable throwable, HttpStatusCode status,
        ServerWebExchange exchange, MessageSource messageSource) {
        var errorResponse = throwable instanceof ErrorResponse response ? response
            : ErrorResponse.create(throwable, status, String.valueOf(throwable.getMessage()));
        var locale = exchange.getLocaleContext().getLocale();
        errorResponse.updateAndGetBody(messageSource,
            Objects.requireNonNullElse(locale, Locale.getDefault()));
        errorResponse.getBody().setInstance(exchange.getRequest().getURI());
        return errorResponse;
    }
}
