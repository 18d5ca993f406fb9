/*
 * StandardException for scope errors; the target is a Serializable passed with the message, or
 * null when the message-only constructor is used.
 */
package net.zalvirix.auth.exception;

import java.io.Serializable;

import net.zalvirix.shared.exceptions.StandardException;

public class ScopeException extends StandardException {
    public ScopeException(Serializable target, String message) {
        super(target, message);
    }

    public ScopeException(String message) {
        super(null, message);
    }
}
