/*
 * StandardException for email delivery failures; the target is an optional Serializable, and the
 * message-only constructor sets it to null.
 */
package net.zalvirix.auth.exception;

import java.io.Serializable;

import net.zalvirix.shared.exceptions.StandardException;

public class EmailSendingException extends StandardException {
    public EmailSendingException(Serializable target, String message) {
        super(target, message);
    }

    public EmailSendingException(String message) {
        super(null, message);
    }
}
