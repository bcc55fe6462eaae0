/*
 * Signals a 404 as a Spring error response. The detail text is set directly, and a message code
 * with arguments is kept so a localized detail can replace it.
 */
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class NotFoundException extends ErrorResponseException {

    public NotFoundException(String messageDetailCode, Object[] messageDetailArguments,
        String detail) {
        // The null fills the cause slot, so no underlying exception is attached.
        super(HttpStatus.NOT_FOUND, ProblemDetail.forStatusAndDetail(HttpStatus.NOT_FOUND, detail),
            null, messageDetailCode, messageDetailArguments);
    }
}
