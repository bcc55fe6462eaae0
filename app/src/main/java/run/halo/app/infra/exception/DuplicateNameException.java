/*
 * Signals that an extension name is already taken, answered as HTTP 409.
 */
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class DuplicateNameException extends ErrorResponseException {

    public DuplicateNameException(String name, Throwable cause) {
        // The message code and the name argument let a message source translate the detail, as
        // createErrorResponse does. The English detail stays when no translation exists for the
        // code.
        super(HttpStatus.CONFLICT,
            ProblemDetail.forStatusAndDetail(HttpStatus.CONFLICT, "Name is taken: " + name), cause,
            "problemDetail.duplicateName", new Object[] {name});
    }
}
