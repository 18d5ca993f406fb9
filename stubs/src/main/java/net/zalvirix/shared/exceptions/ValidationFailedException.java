// Stand-in for the shared library net.zalvirix.shared (not the real one): a form failed validation; carries the failures per field (not a StandardException).
package net.zalvirix.shared.exceptions;

import lombok.Getter;

import net.zalvirix.shared.pojo_form.ValidationContext;

@Getter
public class ValidationFailedException extends RuntimeException {
    private final ValidationContext validationContext;

    public ValidationFailedException(ValidationContext validationContext) {
        super("global.exceptions.validation_failed");
        this.validationContext = validationContext;
    }
}
