/*
 * StandardException for phone numbers that fail checks; both constructors forward to the parent,
 * the shorter one using null as target.
 */
package net.zalvirix.auth.exception;

import java.io.Serializable;

import net.zalvirix.shared.exceptions.StandardException;

public class InvalidPhoneNumberException extends StandardException {
    public InvalidPhoneNumberException(Serializable target, String message) {
        super(target, message);
    }

    public InvalidPhoneNumberException(String message) {
        super(null, message);
    }
}
