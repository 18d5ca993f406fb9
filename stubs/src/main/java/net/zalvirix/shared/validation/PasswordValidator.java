// Stand-in for the shared library net.zalvirix.shared (not the real one): default password rule: at least 8 characters.
package net.zalvirix.shared.validation;

import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.pojo_form.ValidationResult;

public class PasswordValidator implements ValueValidator<Object, String> {
    public static final int MIN_LENGTH = 8;

    @Override
    public ValidationResult validate(Object element, String value, ValidationContent content) {
        if (value == null || value.isBlank())
            return ValidationResult.fail("global.validation.empty");
        if (value.length() < MIN_LENGTH)
            return ValidationResult.fail("global.validation.password.short");
        return ValidationResult.PASSED;
    }
}
