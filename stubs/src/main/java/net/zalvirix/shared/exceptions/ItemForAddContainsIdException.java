// Stand-in for the shared library net.zalvirix.shared (not the real one): an add that already has an id.
package net.zalvirix.shared.exceptions;

public class ItemForAddContainsIdException extends StandardException {
    public ItemForAddContainsIdException() {
        super(null, "global.exceptions.item_for_add_contains_id");
    }

    public ItemForAddContainsIdException(String message) {
        super(null, message);
    }
}
