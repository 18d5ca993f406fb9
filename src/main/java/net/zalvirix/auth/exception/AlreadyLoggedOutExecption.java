/*
 * Checked exception of the java.nio.file.AccessDeniedException family whose message ends with the
 * token that was not found.
 */
package net.zalvirix.auth.exception;

import java.nio.file.AccessDeniedException;

public class AlreadyLoggedOutExecption extends AccessDeniedException {
    public AlreadyLoggedOutExecption(String token) {
        super("Token cannot be found neither in header, neither in context session, probably already logged out: "+token);
    }
}
