/*
 * Access-denied exception for a token whose roles were not found, passing the caller's message to
 * AccessDeniedException.
 */
package net.zalvirix.auth.role_validator.exception;

import net.zalvirix.shared.exceptions.AccessDeniedException;

public class RolesNotFoundForTokenException extends AccessDeniedException {
    public RolesNotFoundForTokenException(String message) {
        super(message);
    }
}
