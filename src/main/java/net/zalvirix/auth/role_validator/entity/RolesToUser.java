/*
 * Entity assigning one UserRole to one LoginPassword. The form ids are resolved to entities by
 * IdToObjectTransformer, through RoleServiceImpl for the role and LoginPasswordService for the
 * password record.
 */
package net.zalvirix.auth.role_validator.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Data;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.RoleServiceImpl;
import net.zalvirix.shared.postgres.model.LongAssignableEntity;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.IdToObjectTransformer;

@Data
@Entity
public class RolesToUser extends LongAssignableEntity {
    @ManyToOne
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = RoleServiceImpl.class)
    private UserRole role;

    @ManyToOne
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = LoginPasswordService.class)
    private LoginPassword password;

    /**
     * Shows the login and role name, e.g. "user1 ROLE_ADMIN"; a missing side prints as "null".
     */
    public String asValue() {
        String login = password == null ? null : password.getLogin();
        String roleName = role == null ? null : role.getRole();
        return login + " " + roleName;
    }
}
