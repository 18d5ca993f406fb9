package net.zalvirix.auth.exception;

/**
 * This is unchecked, so callers need not declare it.
 */
public class LogoutException extends RuntimeException{
    public LogoutException(String message) {
        super(message);
    }
}
