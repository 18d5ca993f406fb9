// Stand-in for the shared library net.zalvirix.shared (not the real one): the item may not be deleted.
package net.zalvirix.shared.exceptions;

public class DeleteNotPossibleException extends StandardException {
    public DeleteNotPossibleException() {
        super(null, "global.exceptions.delete_not_possible");
    }

    public DeleteNotPossibleException(String message) {
        super(null, message);
    }
}
