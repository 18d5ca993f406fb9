// Stand-in for the shared library net.zalvirix.shared (not the real one): an error answered with its own HTTP status.
package net.zalvirix.shared.exceptions;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class StatusException extends StandardException {
    private final HttpStatus status;

    public StatusException(String message, HttpStatus status) {
        super(null, message);
        this.status = status;
    }
}
