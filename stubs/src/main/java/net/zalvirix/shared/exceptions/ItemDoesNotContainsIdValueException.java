// Stand-in for the shared library net.zalvirix.shared (not the real one): an edit without an id.
package net.zalvirix.shared.exceptions;

public class ItemDoesNotContainsIdValueException extends StandardException {
    public ItemDoesNotContainsIdValueException() {
        super(null, "global.exceptions.item_without_id");
    }

    public ItemDoesNotContainsIdValueException(String message) {
        super(null, message);
    }
}
