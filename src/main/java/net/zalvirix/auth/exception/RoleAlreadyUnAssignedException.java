package net.zalvirix.auth.exception;

import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.shared.exceptions.StandardException;

/**
 * exception that should be thrown when a role is NOT assigned to user
 */
public class RoleAlreadyUnAssignedException extends StandardException {
    public RoleAlreadyUnAssignedException(UserRole role) {
        // role must not be null; its getRole() value is the target of the message key.
        super(role.getRole(), "global.exceptions.auth.role_is_not_assigned");
    }
}
