/*
 * Manages scopes on top of ScopeService: it generates each scope's secret and refresh keys,
 * rejects duplicate names on add and edit, and after a scope is created makes its creator a member
 * and gives them an admin role. Key generation uses the scope rule's token symbols or a configured
 * character set. Queries are narrowed to scopes the current user created or belongs to through
 * UserInScopeService. Collaborating beans are fetched with getBean, and the request's AUTH_SCOPE
 * header names the scope for callers such as InvitationService.
 */
package net.zalvirix.auth.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.exception.ScopeException;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.exceptions.UnmodifiedItemSaveAttemptException;
import net.zalvirix.shared.exceptions.ValidationFailedException;
import net.zalvirix.shared.pojo_form.ValidationContext;
import net.zalvirix.shared.pojo_form.ValidationResult;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.exception.ScopeRuleException;
import net.zalvirix.shared.scopes.form.ScopeForm;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;
import net.zalvirix.shared.scopes.service.ScopeService;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(model = ScopeModel.class, form = ScopeForm.class, repo = ScopeRepo.class)
@DeleteStrategy(2)
@Primary
@Slf4j
public class AuthScopeService extends ScopeService {

    private static final int KEY_LENGTH = 100;
    private final ScopeRepo scopeRepo;

    public AuthScopeService(WebContext holder, ScopeRepo scopeRepo) {
        super(holder);
        this.scopeRepo = scopeRepo;
    }

    /**
     * Keys are generated before the duplicate check, so the passed object already carries new keys
     * even when the add is rejected; any scope found by that name with full access fails
     * validation.
     */
    @Override
    public ScopeModel preAdd(ScopeModel object) throws ItemForAddContainsIdException {
        setScopeTokens(object);
        if (findByName(object.getName(), getCurrentUser(), true) != null) {
            throw new ValidationFailedException(createValidationContext());
        }
        return super.preAdd(object);
    }

    /**
     * A scope with the same name counts as a duplicate only when its id differs, so saving a scope
     * under its own unchanged name passes.
     */
    @Override
    public ScopeModel preEdit(ScopeModel object, ScopeModel original) throws UnmodifiedItemSaveAttemptException, ItemNotFoundException {
        var existing = findByName(object.getName(), getCurrentUser(), true);
        if (existing != null && !Objects.equals(existing.getId(), object.getId())) {
            throw new ValidationFailedException(createValidationContext());
        }
        return super.preEdit(object, original);
    }

    /**
     * Builds a failed validation context holding one translatable error under the name field,
     * shared by preAdd and preEdit.
     */
    ValidationContext createValidationContext() {
        var context = new ValidationContext();
        context.setContainsErrors(true);
        ValidationResult validationResult = new ValidationResult();
        validationResult.setErrorMessage("global.app.exceptions.duplicated.scope_name.in_system");
        context.setData(Map.of("name", List.of(validationResult)));
        return context;
    }


    /**
     * Replaces both keys of a stored scope and saves it; an unknown id throws
     * ItemNotFoundException carrying that id.
     */
    public ScopeModel regenerateToken(String id) {
        var scope = findById(id).orElseThrow(() -> ItemNotFoundException.fromId(id));
        setScopeTokens(scope);
        this.getBean(ScopeRepo.class).save(scope);
        return scope;
    }

    /**
     * Both keys share one length and symbol set, by default 32 characters drawn from the
     * configured password characters.
     */
    public void setScopeTokens(ScopeModel scope) {
        String scopeSymbols = getPasswordChars();
        int length = 32;
        if (scope.getScopeRule() != null && scope.getScopeRule().getScopeTokenSymbols() != null) {
            // Rule symbols without a colon are used whole, with the default length of 32.
            scopeSymbols = scope.getScopeRule().getScopeTokenSymbols();
            try {
                // format: "<length>:<symbols>"
                if (scopeSymbols.contains(":")) {
                    // Only the first two parts are used: "16:abc" gives length 16 and symbols abc,
                    // while "16:ab:c" gives length 16 and symbols ab.
                    var scopeSymbolsRules = scopeSymbols.split(":");
                    length = Integer.parseInt(scopeSymbolsRules[0]);
                    scopeSymbols = scopeSymbolsRules[1];
                }
            } catch (Exception e) {
                // Values assigned before the failure remain: "x:abc" keeps length 32 and the whole
                // raw string as symbols, while "16:" has no second part, so length becomes 16 and
                // the symbols stay "16:".
                log.info("ScopeRule token symbols has wrong format: {}", scope.getScopeRule().getScopeTokenSymbols());
            }

        }
        String secretKey = PasswordService.generateRandomKey(length, scopeSymbols);
        String refreshSecretKey = PasswordService.generateRandomKey(length, scopeSymbols);
        scope.setSecretKey(secretKey);
        scope.setRefreshSecretKey(refreshSecretKey);
    }

    /**
     * Reads global.auth.password.chars from the environment, passing the literal character set as
     * the default.
     */
    private String getPasswordChars() {
        return getContext().getEnv("global.auth.password.chars",
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%&+_&:-(*)'[{}]/\\\\}");
    }

    /**
     * Membership is created before the admin role is applied, and only then does the parent's
     * afterAdd run.
     */
    @Override
    public ScopeModel afterAdd(ScopeModel object) {
        addCreatorToScope(object);
        assignAdminRole(object);
        return super.afterAdd(object);
    }

    /**
     * A null request and a missing AUTH_SCOPE header both throw the same ScopeException; otherwise
     * whatever findByName yields for that header value and user is returned as is.
     */
    public ScopeModel getScopeFromRequest(HttpServletRequest req, Long userId, boolean fullAccess) {
        if (req == null) {
            throw new ScopeException("global.exceptions.failed_determine_scope");
        }
        var scopeName = req.getHeader("AUTH_SCOPE");
        if (scopeName == null) {
            throw new ScopeException("global.exceptions.failed_determine_scope");
        }
        return findByName(scopeName, userId, fullAccess);
    }

    /**
     * Loads the owner's user data by the scope's userDataId and records them as a member of the
     * scope.
     */
    private void addCreatorToScope(ScopeModel scope) {
        UserData userData = getBean(ProfilePageService.class).findByIdOrThrow(scope.getUserDataId());
        getBean(UserInScopeService.class).generateAndSave(userData, scope);
    }

    /**
     * The role holder is found by the owner's email used as login; Optional.orElseThrow without a
     * supplier throws NoSuchElementException when no login matches, after the admin role has
     * already been generated.
     */
    private void assignAdminRole(ScopeModel scope) {
        UserRole roleAdmin = getBean(RoleServiceImpl.class).generateAdminRole(scope);
        UserData userData = getBean(ProfilePageService.class).findByIdOrThrow(scope.getUserDataId());
        LoginPassword lp = getBean(LoginPasswordService.class).findUserByLogin(userData.getEmail()).orElseThrow();
        getBean(RoleToUserService.class).applyRole(roleAdmin, lp);
    }

    /**
     * Same filter as getAdditionalSpecification, but for any given user id and without the
     * parent's extra specification.
     */
    public AbstractDataFilter<ScopeModel> addSelfSpecWithUserScopes(Long userData) {
        AbstractDataFilter<ScopeModel> selfSpec = getSelfCreatedItems(userData);
        return addScopeSpecification(selfSpec, userData);
    }

    /**
     * Visible scopes are those the current user created or is a member of, combined by AND with
     * the parent's specification.
     */
    @Override
    public AbstractDataFilter<ScopeModel> getAdditionalSpecification() {
        var additionalSpec = super.getAdditionalSpecification();
        var selfSpec = getSelfCreatedItems(getCurrentUser());
        return addScopeSpecification(selfSpec, getCurrentUser()).and(additionalSpec);
    }

    /**
     * The name is the user id, an underscore and a random UUID, e.g. user 42 gives "42_" followed
     * by the UUID text; the saved instance is kept for the later steps, which repeat afterAdd's
     * creator and admin-role steps directly.
     */
    public void generateAndSaveUserScope(UserData userData) {
        var selfScope = new ScopeModel();
        selfScope.setName(userData.getId() + "_" + UUID.randomUUID());
        selfScope.setUserDataId(userData.getId());
        selfScope.setDate(new Date());
        setScopeTokens(selfScope);
        selfScope = getBean(ScopeRepo.class).save(selfScope);
        addCreatorToScope(selfScope);
        assignAdminRole(selfScope);
    }

    /**
     * A scope without a rule allows registration; only a rule whose registration flag is false
     * blocks it.
     */
    public void checkRegistrationAllowed(ScopeModel scope) {
        if (Objects.nonNull(scope.getScopeRule())
                && !scope.getScopeRule().getRegistrationAllowed()) {
            throw new ScopeRuleException("global.exceptions.registration_not_allowed");
        }
    }


    /**
     * Memberships without a scope are skipped; the id-in filter over the remaining scope ids is
     * ORed with selfSpec, or used alone when selfSpec is null.
     */
    private AbstractDataFilter<ScopeModel> addScopeSpecification(AbstractDataFilter<ScopeModel> selfSpec,
                                                                 Long userData) {
        List<Long> scopeIds = getBean(UserInScopeService.class)
                .getByUser(userData).stream()
                .filter(x -> x.getScope() != null)
                .map(x -> x.getScope().getId())
                .collect(Collectors.toList());
        var userInScopeSpec = getFilterImpl().iN("id", scopeIds);
        return selfSpec != null ? selfSpec.or(userInScopeSpec) : userInScopeSpec;
    }
}
