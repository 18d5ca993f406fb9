/*
 * Extends the shared AccessDeniedException, not the java.nio.file one, and forwards only its
 * message.
 */
package net.zalvirix.auth.exception;

import net.zalvirix.shared.exceptions.AccessDeniedException;

public class UserIsBlockedException extends AccessDeniedException {
    public UserIsBlockedException(String message) {
        super(message);
    }
}
