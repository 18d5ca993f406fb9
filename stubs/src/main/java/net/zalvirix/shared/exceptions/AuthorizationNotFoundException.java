// Stand-in for the shared library net.zalvirix.shared (not the real one): no authorization (token) in the request.
package net.zalvirix.shared.exceptions;

public class AuthorizationNotFoundException extends StandardException {
    public AuthorizationNotFoundException(String message) {
        super(null, message);
    }
}
