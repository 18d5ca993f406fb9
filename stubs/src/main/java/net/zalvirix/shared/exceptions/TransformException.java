// Stand-in for the shared library net.zalvirix.shared (not the real one): a value could not be converted.
package net.zalvirix.shared.exceptions;

public class TransformException extends StandardException {
    public TransformException(String message) {
        super(null, message);
    }
}
