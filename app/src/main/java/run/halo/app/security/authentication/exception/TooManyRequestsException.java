/*
 * An authentication failure with the fixed message "Too many requests" that keeps the triggering
 * cause.
 */
package run.halo.app.security.authentication.exception;

import org.springframework.security.core.AuthenticationException;

public class TooManyRequestsException extends AuthenticationException {

    public TooManyRequestsException(Throwable cause) {
        super("Too many requests", cause);
    }
}
