/*
 * Manages user roles within scopes and their assignment to login/password accounts. Assigning and
 * removing go through RoleToUserService, which refuses duplicates and missing assignments. This
 * service first resolves roles by id and accounts by login or id. getAdditionalSpecification
 * limits the base class's queries to roles of the scope named in the caller's token.
 * applyRolesToUser gives an account every role of a scope that is flagged addToEveryUser.
 */
package net.zalvirix.auth.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.form.RoleForm;
import net.zalvirix.auth.repository.RolesToUserRepo;
import net.zalvirix.auth.repository.UserRoleRepo;
import net.zalvirix.auth.role_validator.entity.RolesToUser;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.security.ISecurityUtils;
import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;
import net.zalvirix.shared.scopes.service.ScopeService;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@DataRetrieverDescription(
    model = UserRole.class,
    form = RoleForm.class,
    repo = UserRoleRepo.class
)
public class RoleServiceImpl extends PaginationService<UserRole> {

    private final RoleToUserService roleToUserService;

    public RoleServiceImpl(WebContext context, RoleToUserService roleToUserService) {
        super(context);
        this.roleToUserService = roleToUserService;
    }

    public boolean existsByName(String value) {
        return getRepository().existsByRole(value);
    }

    /**
     * Returns null rather than an empty Optional when no role matches both the name and the id.
     */
    public UserRole findFirstByName(String value, Long id) {
        return getRepository().findFirstByRoleAndId(value, id).orElse(null);
    }

    public void applyRolesToUser(LoginPassword lp, ScopeModel scope) {
        // Selects the scope's roles flagged addToEveryUser and assigns each through applyRole.
        // applyRole throws if the account already holds a role, so one existing assignment stops
        // the loop and leaves the later roles unassigned.
        Page<UserRole> rolesAutoApply = getRepository().filteredData(getFilterImpl()
                .eq("scope", scope)
                .and(getFilterImpl().eq("addToEveryUser", Boolean.TRUE)));
        for(UserRole role: rolesAutoApply) {
            roleToUserService.applyRole(role, lp);
        }
    }


    @Override
    public UserRoleRepo getRepository() {
        // Narrows the base repository to UserRoleRepo so its role-specific queries are reachable.
        return (UserRoleRepo) super.getRepository();
    }

    public List<UserRole> getMyRoles(ScopeModel scope) {
        ISecurityUtils utils = getUtils();
        LoginPassword login = getBean(LoginPasswordService.class).findUserByLogin(utils.getLogin()).orElse(null);
        // Joins each assignment to its role so the scope condition applies to the role. The filter
        // keeps only the assignments of the account found for the token's login, and the method
        // returns the roles of those assignments.
        AbstractDataFilter specification = getFilterImpl().setComplex(true).setJoinOn("role").eq("scope", scope).and(getFilterImpl().eq("password", login));
        Page<RolesToUser> rolesToUsers = getBean(RoleToUserService.class).getRepository().filteredData(specification);
        ArrayList<UserRole> res = new ArrayList<>();
        rolesToUsers.forEach(x -> res.add(x.getRole()));
        return res;
    }

    public boolean deAssignRole(Long roleId, Long passwordId) {
        // Both lookups throw ItemNotFoundException when they find nothing; removeRole then throws
        // RoleAlreadyUnAssignedException if the role is not assigned to that account.
        return getBean(RoleToUserService.class).removeRole(getRepository().findById(roleId).orElseThrow(() -> ItemNotFoundException.fromId("Role not found -> " + roleId)),
                getBean(LoginPasswordService.class).findById(passwordId).orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + passwordId)));
    }

    public boolean deAssignRole(Long roleId, String login) {
        // Works like the id overload, but the account is found by exact login.
        return getBean(RoleToUserService.class).removeRole(getRepository().findById(roleId).orElseThrow(() -> ItemNotFoundException.fromId("Role not found -> " + roleId)),
                getBean(LoginPasswordService.class).findUserByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + login)));
    }

    public List<UserData> usersByRole(Long roleId) {
        // An unknown role id throws ItemNotFoundException. Each assignment's account login is
        // mapped to its profile, and assignments without a matching profile are dropped, so the
        // list can be shorter than the number of assignments.
        AbstractDataFilter<RolesToUser> filter = getBean(RoleToUserService.class).getFilterImpl().eq("role", getBean(UserRoleRepo.class).findById(roleId).orElseThrow(() -> ItemNotFoundException.fromId(roleId)));
        List<RolesToUser> rolesToUser = getBean(RolesToUserRepo.class).filteredData(filter).toList();
        ProfilePageService userDataService = getBean(ProfilePageService.class);
        return rolesToUser.stream().map(x -> userDataService.findByLogin(x.getPassword().getLogin())
                .orElse(null)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns true on success; every failure is an exception, either not-found from the lookups or
     * RoleAlreadyAssignedException from applyRole.
     */
    public Boolean assignRole(Long roleId, String login) {
        LoginPassword lp = getBean(LoginPasswordService.class).findUserByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + login));
        UserRole role = getRepository().findById(roleId).orElseThrow(() -> ItemNotFoundException.fromId(roleId));
        roleToUserService.applyRole(role, lp);
        return true;
    }

    /**
     * Creates and saves a ROLE_ADMIN role in the scope with addToEveryUser off, so
     * applyRolesToUser never hands it out.
     */
    public UserRole generateAdminRole(ScopeModel scope) {
        UserRole userRole = new UserRole();
        userRole.setRole("ROLE_ADMIN");
        userRole.setScope(scope);
        userRole.setAddToEveryUser(false);
        return getRepository().save(userRole);
    }

    public boolean isRelationExist(String role, ScopeModel scope) {
        // True when at least one role with this name exists in the given scope.
        AbstractDataFilter<UserRole> specification = getFilterImpl().eq(
                "role", role
        ).and(getFilterImpl().eq("scope", scope));
        return count(specification) > 0;
    }

    @Override
    public AbstractDataFilter<UserRole> getAdditionalSpecification() {
        // The scope is resolved from the name in the current token, and an unknown name throws
        // ItemNotFoundException; the scope condition is ANDed onto the base class's own condition.
        String scopeName = getBean(SecurityUtils.class).getToken().getScope();
        // duplicated code!
        ScopeModel scope = getBean(ScopeRepo.class).filteredFirst(getBean(ScopeService.class).getFilterImpl()
                .eq("name", scopeName)).orElseThrow(() -> new ItemNotFoundException(scopeName));
        AbstractDataFilter<UserRole> filter = getFilterImpl()
                .eq("scope", scope);
        return super.getAdditionalSpecification().and(filter);
    }

}
