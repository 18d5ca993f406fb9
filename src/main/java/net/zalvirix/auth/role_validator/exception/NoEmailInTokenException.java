/*
 * Checked exception whose fixed message reports a token without an email.
 */
package net.zalvirix.auth.role_validator.exception;

public class NoEmailInTokenException extends Exception {
    public NoEmailInTokenException() {
        super("No email in the existing token");
    }
}
