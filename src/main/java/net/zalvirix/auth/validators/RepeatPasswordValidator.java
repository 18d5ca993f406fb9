/*
 * Registration validator that checks the repeated password against the form's password field.
 */
package net.zalvirix.auth.validators;

import java.util.Objects;

import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.pojo_form.ValidationResult;
import net.zalvirix.shared.validation.ValueValidator;

public class RepeatPasswordValidator implements ValueValidator<RegistrationForm, String> {
    @Override
    public ValidationResult validate(RegistrationForm element, String value, ValidationContent content) {
        // Objects.equals treats two nulls as equal, so a form with both fields empty passes, while
        // "abc" against "abd" fails with global.exceptions.incorrect_password.
        if (!Objects.equals(element.getPassword(), value)) {
            return ValidationResult.fail("global.exceptions.incorrect_password");
        }
        return ValidationResult.PASSED;
    }
}
