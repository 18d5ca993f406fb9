/*
 * JPA entity stored as user_role that ties a role name to an optional scope, with two Boolean
 * flags for applying the role automatically; asValue renders role and scope as one string.
 */
package net.zalvirix.auth.role_validator.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.postgres.model.LongAssignableEntity;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.IdToObjectTransformer;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(name = "user_role")
@EqualsAndHashCode(callSuper = false)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserRole extends LongAssignableEntity {
    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    
    public static final String ROLE_SIGNED = "ROLE_ANY";
    
    @Getter
    String role;
    
    /**
     * Persisted in the column autoApply, not under the field name.
     */
    @Getter
    @Column(name = "autoApply")
    private Boolean addToEveryUser;
    
    @Getter
    public Boolean autoApplyOnVirtualUser;
    
    @Getter
    @ManyToOne
    @DataTransformer(
            additionalClass = AuthScopeService.class,
            transFormWith = IdToObjectTransformer.class
    )
    private ScopeModel scope;
    
    /**
     * Joins role and scope with one space, e.g. role ROLE_ADMIN with a null scope gives
     * "ROLE_ADMIN undefined_scope"; a null role prints as "null" under Java string concatenation.
     */
    public String asValue() {
        String res = role;
        if (scope == null) {
            res += " undefined_scope";
        } else {
            res += " " + scope.asValue();
        }
        return res;
    }
}
