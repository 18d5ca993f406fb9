// Stand-in for the shared library net.zalvirix.shared (not the real one): base of the service exceptions; the message is a message key, target the value at fault.
package net.zalvirix.shared.exceptions;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class StandardException extends RuntimeException {
    private final Serializable target;

    public StandardException(Serializable target, String message) {
        super(message);
        this.target = target;
    }
}
