/*
 * Manages login/password accounts: registration helpers, hashing passwords before insert, lookups
 * by login, role assignment and credential checks. preAdd runs the password through
 * PasswordService before the base class stores it. findById and search return copies whose
 * password is replaced with asterisks. Credential checks run through findOrThrow. It either calls
 * login, which adds a TOTP check for accounts with two-factor on, or resolves a virtual credential
 * to the account of the user who owns it. Role work is handed to RoleServiceImpl and
 * RoleToUserService.
 */
package net.zalvirix.auth.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.VirtualLoginPassword;
import net.zalvirix.auth.form.LoginPasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.auth.repository.LoginPasswordRepo;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.repository.VirtualLoginPasswordRepo;
import net.zalvirix.auth.role_validator.entity.RolesToUser;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.items.magic.MagicRequest;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.repository.PaginationRepository;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.bean_copier.BeanCopier;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(
    model = LoginPassword.class,
    form = LoginPasswordForm.class,
    repo = LoginPasswordRepo.class
)
@DeleteStrategy(
    2
)
public class LoginPasswordService extends PaginationService<LoginPassword> {
    /**
     * Repository for login/password rows; getRepository also returns it, so the base class's
     * paging and filtering queries run against it.
     */
    private final LoginPasswordRepo repo;

    private final UserDataRepository userRepository;
    private final RoleServiceImpl roleService;

    private final PasswordService passwordService;

    private final RoleToUserService roleToUserService;


    public LoginPasswordService(WebContext context, LoginPasswordRepo repo, UserDataRepository userDataRepository, RoleServiceImpl roleService, PasswordService passwordService, RoleToUserService roleToUserService) {
        super(context);
        this.repo = repo;
        this.userRepository = userDataRepository;
        this.roleService = roleService;
        this.passwordService = passwordService;
        this.roleToUserService = roleToUserService;
    }

    @Override
    public PaginationRepository<LoginPassword> getRepository() {
        return repo;
    }

    /**
     * Builds a new profile for a registration, using the form's email as both the login and the
     * email, and saves it through the profile repository.
     */
    public UserData saveUserData(RegistrationForm form) {
        UserData data = new UserData();
        data.setLogin(form.getEmail());
        data.setEmail(form.getEmail());
        data.setName(form.getName());
        return userRepository.save(data);
    }

    public LoginPassword formToPojo(RegistrationForm form) {
        return LoginPassword.from(form);
    }

    @Override
    public LoginPassword preAdd(LoginPassword object) throws ItemForAddContainsIdException {
        // Replaces the incoming password with the result of passwordService.toPassword, so the add
        // flow stores that result rather than the value as submitted.
        object.setPassword(passwordService.toPassword(object.getPassword(), false));
        return object;
    }

    public void saveUserRoles(LoginPassword lp, ScopeModel scope) {
        // assign the roles marked to be added to every user
        roleService.applyRolesToUser(lp, scope);
    }

    public List<String> findUsersByLogin(String text) {
        // Case-insensitive substring match on login, limited to the first page of 50, so at most
        // 50 logins come back even when more accounts match.
        Page<LoginPassword> res = repo.filteredData(getFilterImpl().setInsensitive(true).contains("login", text), PageRequest.of(0, 50));
        List<String> logins = new ArrayList<>();
        res.forEach(x -> logins.add(x.getLogin()));
        return logins;
    }

    /**
     * Exact match on login; the Optional is empty when no account has it.
     */
    public Optional<LoginPassword> findUserByLogin(String login) {
        return repo.filteredOne(getFilterImpl().eq("login", login));
    }

    /**
     * Throws ItemNotFoundException when either the login or the role id is unknown; an empty
     * result means both exist but the role is not assigned to that account.
     */
    public Optional<RolesToUser> findUserAssigment(String user, Long roleId) throws ItemNotFoundException {
        LoginPassword res = findUserByLogin(user).orElseThrow(() -> ItemNotFoundException.fromId(user));
        UserRole role = roleService.findById(roleId).orElseThrow(() -> ItemNotFoundException.fromId(roleId));
        return roleToUserService.findByRoleAndUser(role, res);
    }

    /**
     * Unlike findUserAssigment, a missing role or login surfaces as the NoSuchElementException of
     * Optional.orElseThrow(). An existing assignment makes applyRole throw
     * RoleAlreadyAssignedException.
     */
    public RolesToUser assignUser(String userLogin, Long roleId) {
        return roleToUserService.applyRole(roleService.findById(roleId).orElseThrow(), repo.findByLogin(userLogin).orElseThrow());
    }

    // return a copy with the password masked
    @Override
    public Optional<LoginPassword> findById(Serializable id) {
        Optional<LoginPassword> res = super.findById(id);
        if (res.isPresent()) {
            // The mask is written to the object BeanCopier returns, not to the one the repository
            // returned.
            LoginPassword newLP = getBean(BeanCopier.class).copy(res.get(), LoginPassword.class);
            newLP.setPassword("*****");
            return Optional.of(newLP);
        }
        return res;
    }

    // admin only; passwords in the result are replaced with asterisks
    @Override
    public Page<LoginPassword> search(MagicRequest request) {
        // Checked before any query runs, so a non-admin caller gets AccessDeniedException and no
        // data.
        if (!getUtils().isAdmin()) {
            throw new AccessDeniedException("only.admin.can.search_this");
        }
        Page<LoginPassword> res = super.search(request);
        List<LoginPassword> loginPasswords = new ArrayList<>();
        for(LoginPassword r: res) {
            LoginPassword newLP = getBean(BeanCopier.class).copy(r, LoginPassword.class);
            newLP.setPassword("********");
            loginPasswords.add(newLP);
        }
        // The masked copies keep the totals and paging of the original query.
        return new PageImpl<>(loginPasswords, res.getPageable(), res.getTotalElements());
    }

    /**
     * Takes the real-account path of findOrThrow(loginPassword, true).
     */
    public LoginPassword findOrThrow(LoginPassword loginPassword) {
        return findOrThrow(loginPassword, true);
    }

    /**
     * Looks up the account by login and by the password exactly as passed. An empty result is
     * returned as is, and so is any account whose two-factor flag is null or false. Otherwise the
     * supplied code must equal the current TOTP code, ignoring case. A null or wrong code throws
     * AuthorizationNotFoundException even though the password matched.
     */
    public Optional<LoginPassword> login(String login, String toPassword, String code) {
        Optional<LoginPassword> res = repo.login(login, toPassword);
        if(res.isEmpty() || (res.get().getTwoFactor() == null || res.get().getTwoFactor() == false)) {
            return res;
        }
        String security = getContext().getBean(UserServiceImpl.class).getTOTPCode(this, login);
        if(security == null || !security.equalsIgnoreCase(code)) {
            throw new AuthorizationNotFoundException("Code was wrong! ");
        }
        return res;
    }

    public LoginPassword findOrThrow(LoginPassword loginPassword, boolean real) {
        if(real) {
            // Real path: the password goes to login unchanged. An empty result (unknown login or
            // wrong password) becomes AuthorizationFailedException, while a wrong two-factor code
            // propagates from login itself.
            Optional<LoginPassword> res = login(loginPassword.getLogin(), loginPassword.getPassword(), loginPassword.getTwoFactorCode());
            if (res.isEmpty()) {
                throw new AuthorizationFailedException(loginPassword.getLogin());
            }
            return res.get();
        }
        // Virtual path: the password is first run through passwordService.toPassword, then the
        // virtual credential is looked up; a missing or inactive one is refused.
        Optional<VirtualLoginPassword> res = getContext().getBean(VirtualLoginPasswordRepo.class).login(loginPassword.getLogin(), passwordService.toPassword(loginPassword.getPassword(), false));
        if(res.isEmpty() || res.get().getIsActive() == false)
            throw new AccessDeniedException("User is not found or inactive");
        // A valid virtual credential resolves to its owning profile, then to the account with that
        // profile's login, so the caller ends up as the owner's account. Either lookup failing
        // gives AccessDeniedException.
        Long user = res.get().getUserDataId();
        UserData userData = getContext().getBean(UserDataRepository.class).findById(user).orElseThrow(() -> new AccessDeniedException("The managing owner not found"));
        String login = userData.getLogin();
        return getContext().getBean(LoginPasswordRepo.class).findByLogin(login).orElseThrow(() -> new AccessDeniedException("User is not present owned by virtual user"));

    }

    /**
     * True for zero or one stored account: a count of 1 gives 1 < 2, true, and a count of 2 gives
     * false.
     */
    public boolean isOnlyOne() {
        return getRepository().count() < 2;
    }
}
