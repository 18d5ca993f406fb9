/*
 * StandardException for failed verification, holding an optional Serializable target with the
 * message; the one-argument constructor leaves the target null.
 */
package net.zalvirix.auth.exception;

import java.io.Serializable;

import net.zalvirix.shared.exceptions.StandardException;

public class VerificationException extends StandardException {
    public VerificationException(Serializable target, String message) {
        super(target, message);
    }

    public VerificationException(String message) {
        super(null, message);
    }
}
