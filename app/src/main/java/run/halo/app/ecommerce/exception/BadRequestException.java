/*
 * An HTTP 400 error response whose problem detail carries the given text, with a message code and
 * arguments for resolving a localized detail.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class BadRequestException extends ErrorResponseException {

    public BadRequestException(String messageDetailCode, Object[] messageDetailArguments,
        String detail) {
        super(HttpStatus.BAD_REQUEST,
            ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, detail), null,
            messageDetailCode, messageDetailArguments);
    }
}
