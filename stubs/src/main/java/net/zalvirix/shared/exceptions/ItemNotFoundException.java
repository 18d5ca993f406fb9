// Stand-in for the shared library net.zalvirix.shared (not the real one): the requested item does not exist.
package net.zalvirix.shared.exceptions;

import java.io.Serializable;

public class ItemNotFoundException extends StandardException {
    public static final String MESSAGE = "global.exceptions.item_not_found";

    public ItemNotFoundException(String message) {
        super(null, message);
    }

    public ItemNotFoundException(Serializable target, String message) {
        super(target, message);
    }

    public static ItemNotFoundException fromId(Serializable id) {
        return new ItemNotFoundException(id, MESSAGE);
    }
}
