// Stand-in for the shared library net.zalvirix.shared (not the real one): checks one field value of a form.
package net.zalvirix.shared.validation;

import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.pojo_form.ValidationResult;

public interface ValueValidator<F, V> {
    ValidationResult validate(F element, V value, ValidationContent content);
}
