/*
 * StandardException for password changes; the constructor takes message then email but passes
 * email first, as target.
 */
package net.zalvirix.auth.exception;

import net.zalvirix.shared.exceptions.StandardException;

public class ChangePasswordException extends StandardException {
    public ChangePasswordException(String s, String email) {
        super(email, s);
    }
}
