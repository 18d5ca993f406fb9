/*
 * StandardException for verification token problems, taking a Serializable target and message, or
 * just a message, with null passed as target.
 */
package net.zalvirix.auth.exception;

import java.io.Serializable;

import net.zalvirix.shared.exceptions.StandardException;

public class VerificationTokenException extends StandardException {
    public VerificationTokenException(Serializable target, String message) {
        super(target, message);
    }

    public VerificationTokenException(String message) {
        super(null, message);
    }
}
