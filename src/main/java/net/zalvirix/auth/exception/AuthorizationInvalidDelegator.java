/*
 * Subtype of the shared AuthorizationFailedException that only forwards its message and adds no
 * state.
 */
package net.zalvirix.auth.exception;

import net.zalvirix.shared.exceptions.AuthorizationFailedException;

public class AuthorizationInvalidDelegator extends AuthorizationFailedException {
    public AuthorizationInvalidDelegator(String message) {
        super(message);
    }
}
