/*
 * Fails with "role_already_exists" when a role with the given name exists. If no role has the name
 * it passes. If one does, it fails outside edit mode, and in edit mode it passes only when
 * findFirstByName returns a role for the form's role and id.
 */
package net.zalvirix.auth.validators;

import net.zalvirix.auth.form.RoleForm;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.RoleServiceImpl;
import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.pojo_form.ValidationResult;
import net.zalvirix.shared.validation.ValueValidator;

public class RoleExistsValidator implements ValueValidator<RoleForm, String> {
    @Override
    public ValidationResult validate(RoleForm element, String value, ValidationContent content) {
        RoleServiceImpl roleService = content.getContext().getBean(RoleServiceImpl.class);

        boolean res = roleService.existsByName(value);
        if (!res)
            return ValidationResult.PASSED;

        if (content.isEdit()) {
            UserRole item = roleService.findFirstByName(element.getRole(), element.getId());
            if (item != null) {
                return ValidationResult.PASSED;
            }

            return ValidationResult.fail("role_already_exists");
        }

        return ValidationResult.fail("role_already_exists");
    }
}
