// Stand-in for the shared library net.zalvirix.shared (not the real one): fails on a null or blank value.
package net.zalvirix.shared.validation;

import java.util.Collection;

import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.pojo_form.ValidationResult;

public class ValueNotEmptyValidator implements ValueValidator<Object, Object> {
    @Override
    public ValidationResult validate(Object element, Object value, ValidationContent content) {
        boolean empty = value == null
                || (value instanceof CharSequence s && s.toString().isBlank())
                || (value instanceof Collection<?> c && c.isEmpty());
        return empty ? ValidationResult.fail("global.validation.empty") : ValidationResult.PASSED;
    }
}
