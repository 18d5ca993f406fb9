/*
 * Shared StatusException subtype that forwards both its message and the HTTP status chosen by the
 * thrower.
 */
package net.zalvirix.auth.exception;

import net.zalvirix.shared.exceptions.StatusException;

import org.springframework.http.HttpStatus;

public class RefreshTokenException extends StatusException {
    public RefreshTokenException(String s, HttpStatus code) {
        super(s, code);
    }
}
