/*
 * Checked exception reusing java.nio.file.AccessDeniedException; the caller's message is its only
 * argument.
 */
package net.zalvirix.auth.exception;

import java.nio.file.AccessDeniedException;

public class AuthenticationIsOffException extends AccessDeniedException {
    public AuthenticationIsOffException(String errorMessage) {
        super(errorMessage);
    }
}
