/*
 * Stores and removes assignments of roles to accounts. applyRole and the add hook refuse a role
 * the account already holds. removeRole and the delete hook refuse one it does not hold. Through
 * these paths each pair of role and account therefore has at most one assignment.
 * getAdditionalSpecification limits the base class's queries to assignments whose role belongs to
 * the scope named in the caller's token.
 */
package net.zalvirix.auth.service;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.exception.RoleAlreadyAssignedException;
import net.zalvirix.auth.exception.RoleAlreadyUnAssignedException;
import net.zalvirix.auth.form.RoleToUserForm;
import net.zalvirix.auth.repository.RolesToUserRepo;
import net.zalvirix.auth.repository.UserRoleRepo;
import net.zalvirix.auth.role_validator.entity.RolesToUser;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;
import net.zalvirix.shared.scopes.service.ScopeService;

import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(
        model = RolesToUser.class,
        form = RoleToUserForm.class,
        repo = RolesToUserRepo.class
)
public class RoleToUserService extends PaginationService<RolesToUser> {
    public RoleToUserService(WebContext context) {
        super(context);
    }

    @Override
    public RolesToUserRepo getRepository() {
        return (RolesToUserRepo) super.getRepository();
    }

    public List<UserRole> findByOwner(LoginPassword password, ScopeModel scope) {
        // Joins to the role so the scope condition applies to it, keeps this account's assignments
        // and returns their roles.
        AbstractDataFilter<RolesToUser> specification = getFilterImpl().setJoinOn("role").setComplex(true)
                .eq("scope", scope).and(getFilterImpl().eq("password", password));
        return getRepository().filteredData(specification).stream()
                .map(RolesToUser::getRole).collect(Collectors.toList());
    }

    /**
     * SneakyThrows lets checked exceptions escape without a throws clause. The duplicate check
     * runs before the save, so an existing pair is rejected and nothing is written.
     */
    @SneakyThrows
    public RolesToUser applyRole(UserRole role, LoginPassword lp) {
        RolesToUser rolesToUser = new RolesToUser();
        rolesToUser.setRole(role);
        rolesToUser.setPassword(lp);
        rolesToUser.setUserDataId(1L);
        if(existForUser(role, lp))
            throw new RoleAlreadyAssignedException(role);
        return getRepository().save(rolesToUser);
    }

    private boolean existForUser(UserRole role, LoginPassword lp) {
        AbstractDataFilter<RolesToUser> specification = getFilterImpl().eq(
                "password", lp
        ).and(getFilterImpl().eq("role", role));

        // Counts rows matching both the account and the role; any count above zero means the pair
        // already exists.
        return getRepository().filteredCount(specification) > 0;
    }

    @Override
    @SneakyThrows
    public RolesToUser preAdd(RolesToUser object) throws ItemForAddContainsIdException {
        // The same duplicate rule as applyRole, applied on the generic add path before the base
        // pre-add step.
        if(getRepository().existsByRoleAndPassword(object.getRole(), object.getPassword())) {
            throw new RoleAlreadyAssignedException(object.getRole());
        }
        return super.preAdd(object);
    }

    @Override
    public RolesToUser preDelete(RolesToUser object) {
        // Deleting a pair that is not assigned throws RoleAlreadyUnAssignedException instead of
        // reaching the base delete step.
        if(!getRepository().existsByRoleAndPassword(object.getRole(), object.getPassword())) {
            throw new RoleAlreadyUnAssignedException(object.getRole());
        }
        return super.preDelete(object);
    }

    public boolean removeRole(UserRole role, LoginPassword lp) {
        RolesToUser rolesToUser = new RolesToUser();
        rolesToUser.setRole(role);
        rolesToUser.setPassword(lp);
        rolesToUser.setUserDataId(1L);
        // A pair that is not assigned throws RoleAlreadyUnAssignedException before the lookup;
        // otherwise the matching row is deleted and true is returned.
        if(!getRepository().existsByRoleAndPassword(role, lp))
            throw new RoleAlreadyUnAssignedException(role);
        Optional<RolesToUser> roleToRemove = findByRoleAndUser(role, lp);
        getRepository().delete(roleToRemove.get());
        return true;
    }

    public Optional<RolesToUser> findByRoleAndUser(UserRole role, LoginPassword password) {
        return getRepository().findByPasswordAndRole(password, role);
    }

    @Override
    public AbstractDataFilter<RolesToUser> getAdditionalSpecification() {
        // Resolves the token's scope by name, throwing ItemNotFoundException if it is unknown,
        // then loads every role of that scope and keeps only assignments whose role is in that
        // list.
        String scopeName = getBean(SecurityUtils.class).getToken().getScope();
        // duplicated code!
        ScopeModel scope = getBean(ScopeRepo.class).filteredFirst(getBean(ScopeService.class).getFilterImpl()
                .eq("name", scopeName)).orElseThrow(() -> new ItemNotFoundException(scopeName));
        List<UserRole> roles = getBean(UserRoleRepo.class).filteredData(getBean(RoleServiceImpl.class).getFilterImpl()
                .eq("scope", scope)).toList();
        return super.getAdditionalSpecification()
                .and(getFilterImpl().iN("role", roles));
    }
}
