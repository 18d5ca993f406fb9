// Stand-in for the shared library net.zalvirix.shared (not the real one): sign-in or token check failed.
package net.zalvirix.shared.exceptions;

public class AuthorizationFailedException extends StandardException {
    public AuthorizationFailedException(String message) {
        super(null, message);
    }
}
