/*
 * Checks that a role name is unique within its scope when a RoleForm is saved. It builds a filter
 * on the role name plus either "no scope" or the resolved scope, queries UserRoleRepo directly,
 * and fails when any match other than the edited role itself exists. Both the role service and the
 * repository are taken from the ValidationContent's context.
 */
package net.zalvirix.auth.validators;

import java.util.Objects;

import net.zalvirix.auth.form.RoleForm;
import net.zalvirix.auth.repository.UserRoleRepo;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.RoleServiceImpl;
import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.pojo_form.ValidationResult;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.validation.ValueValidator;

public class UniqueRoleScopeValidator implements ValueValidator<RoleForm, String> {
    @Override
    public ValidationResult validate(RoleForm element, String value, ValidationContent content) {
        // An empty or null name is not checked here.
        if (value == null || value.isEmpty()) {
            return ValidationResult.PASSED;
        }
        RoleServiceImpl roleService = content.getContext().getBean(RoleServiceImpl.class);
        AbstractDataFilter<UserRole> filter = roleService.getFilterImpl().eq("role", value);
        // A role without a scope is compared only with other unscoped roles, e.g. ADMIN with no
        // scope clashes with an unscoped ADMIN but not with ADMIN in scope 4.
        if (element.getScope() == null) {
            filter = filter.and(roleService.getFilterImpl().isNull("scope"));
        } else {
            ScopeModel scope = content.getContext().getBean(AuthScopeService.class)
                    .findById(element.getScope()).orElse(null);
            // An unknown scope id passes, so this validator never reports a missing scope.
            if (scope == null) {
                return ValidationResult.PASSED;
            }
            filter = filter.and(roleService.getFilterImpl().eq("scope", scope));
        }
        // The repository is asked directly: the service would narrow the search to the caller's
        // token scope.
        boolean taken = content.getContext().getBean(UserRoleRepo.class).filteredData(filter).stream()
                .anyMatch(role -> !Objects.equals(role.getId(), element.getId()));
        // Skipping the role's own id lets an edited role keep its name. For a new role with a null
        // id, every match counts.
        if (taken) {
            return ValidationResult.fail("global.validation.role.exists");
        }
        return ValidationResult.PASSED;
    }
}
