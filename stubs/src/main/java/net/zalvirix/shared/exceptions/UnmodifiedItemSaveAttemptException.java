// Stand-in for the shared library net.zalvirix.shared (not the real one): an edit of an item that may not be changed.
package net.zalvirix.shared.exceptions;

public class UnmodifiedItemSaveAttemptException extends StandardException {
    public UnmodifiedItemSaveAttemptException() {
        super(null, "global.exceptions.unmodified_item_save");
    }

    public UnmodifiedItemSaveAttemptException(String message) {
        super(null, message);
    }
}
