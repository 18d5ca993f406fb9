/*
 * Checked Throwable subtype whose message is always the fixed text "user not found".
 */
package net.zalvirix.auth.exception;

public class UserNotFoundException extends Throwable {
    public UserNotFoundException() {
        super("user not found");
    }

}
