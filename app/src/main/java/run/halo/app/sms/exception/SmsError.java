/*
 * Unchecked error carrying only a message, with no cause.
 */
package run.halo.app.sms.exception;

public class SmsError extends RuntimeException {

    public SmsError(String message) {
        super(message);
    }
}
