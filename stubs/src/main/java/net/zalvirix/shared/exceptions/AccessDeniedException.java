// Stand-in for the shared library net.zalvirix.shared (not the real one): caller may not do this.
package net.zalvirix.shared.exceptions;

public class AccessDeniedException extends StandardException {
    public AccessDeniedException(String message) {
        super(null, message);
    }
}
