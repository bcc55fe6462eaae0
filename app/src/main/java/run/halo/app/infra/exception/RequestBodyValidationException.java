/*
 * Wraps a Spring validation Errors object as an error response with a single readable detail line,
 * suited to failed request body binding.
 */
package run.halo.app.infra.exception;

import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.validation.Errors;
import org.springframework.web.ErrorResponseException;

/**
 * A 400 whose detail names each invalid field and why.
 */
public class RequestBodyValidationException extends ErrorResponseException {

    public RequestBodyValidationException(Errors errors) {
        // Only field errors are listed, not object-level ones, joined as "Invalid request body: a:
        // m1; b: m2". With no field errors, the detail is just the prefix.
        super(HttpStatus.BAD_REQUEST, ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST,
            errors.getFieldErrors().stream()
                .map(error -> error.getField() + ": " + error.getDefaultMessage())
                .collect(Collectors.joining("; ", "Invalid request body: ", ""))), null);
    }
}
