/*
 * Manages links between a user and a scope on top of the shared PaginationService base.
 * generateAndSave refuses a pair that already has a non-deleted link, and afterAdd may issue a
 * verification token and email it once a link is added. On that email path, sendVerificationEmail
 * asks VerificationTokenService for a token lasting the scope rule's duration or a configured
 * default. generateConfirmationEmail then builds the link, renders a per-language template through
 * MailSender and sends it. Lookups by user, or by user and scope, build AbstractDataFilter
 * specifications and run them through the inherited repository.
 */
package net.zalvirix.auth.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.UserInScopeModel;
import net.zalvirix.auth.exception.DuplicateRelationException;
import net.zalvirix.auth.form.UserInScopeForm;
import net.zalvirix.auth.mail.MailSender;
import net.zalvirix.auth.model.VerificationTokenModel;
import net.zalvirix.auth.repository.UserInScopeRepo;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;

import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(model = UserInScopeModel.class, form = UserInScopeForm.class, repo = UserInScopeRepo.class)
@DeleteStrategy(2)
public class UserInScopeService extends PaginationService<UserInScopeModel> {

    public UserInScopeService(WebContext holder) {
        super(holder);
    }

    /**
     * Sends the verification email, when the scope calls for it, before the base afterAdd
     * handling, and returns whatever the base returns.
     */
    @Override
    public UserInScopeModel afterAdd(UserInScopeModel object) {
        ScopeModel scope = object.getScope();
        sendVerificationEmail(scope, object.getUser());
        return super.afterAdd(object);
    }

    /**
     * Acts only when the scope has a rule, the rule demands verification and the user is not yet
     * verified; a null verified flag counts as unverified. The token is saved before the mail is
     * built because its value goes into the link.
     */
    public void sendVerificationEmail(ScopeModel scope, UserData userData) {
        if (Objects.nonNull(scope.getScopeRule()) && scope.getScopeRule().getVerificationRequired() && (userData.getVerified() == null || !userData.getVerified())) {
            VerificationTokenModel verificationToken = getBean(VerificationTokenService.class).saveToken(userData, getVerificationTokenDuration(scope));
            generateConfirmationEmail(userData, verificationToken, scope);
        }
    }

    /**
     * Counts user-and-scope matches that also pass getNotDeletedQuery, so a deleted link does not
     * count as existing.
     */
    public boolean isRelationExist(UserData user, ScopeModel scope) {
        AbstractDataFilter<UserInScopeModel> specification = getFilterImpl().eq("user", user)
                .and(getFilterImpl().eq("scope", scope)).and(getNotDeletedQuery());
        return count(specification) > 0;

    }

    /**
     * The duplicate check runs before save, so a second call for the same pair throws
     * DuplicateRelationException with that message key and writes nothing.
     */
    public UserInScopeModel generateAndSave(UserData user, ScopeModel scope) {
        UserInScopeModel userInScope = new UserInScopeModel();
        userInScope.setUser(user);
        userInScope.setScope(scope);
        if (isRelationExist(user, scope)) {
            throw new DuplicateRelationException("global.exceptions.duplicate.user_in_scope");
        }
        return save(userInScope);
    }

    /**
     * Resolves the id through ProfilePageService first, which throws if no such user exists, then
     * returns every non-deleted link of that user.
     */
    public List<UserInScopeModel> getByUser(Long userId) {
        UserData userData = getBean(ProfilePageService.class).findByIdOrThrow(userId);
        AbstractDataFilter<UserInScopeModel> specification = getFilterImpl().eq("user", userData).and(getNotDeletedQuery());
        return getRepository().filteredData(specification).toList();
    }

    /**
     * Unlike isRelationExist, this filter has no getNotDeletedQuery part. When nothing matches,
     * the thrown ItemNotFoundException carries the scope id, not the user id.
     */
    public UserInScopeModel getByUserAndScope(UserData user, ScopeModel scope) {
        AbstractDataFilter<UserInScopeModel> specification = getFilterImpl().eq("user", user)
                .and(getFilterImpl().eq("scope", scope));
        return getRepository().filteredFirst(specification)
                .orElseThrow(() -> ItemNotFoundException.fromId(scope.getId()));
    }

    private void generateConfirmationEmail(UserData userData, VerificationTokenModel verificationToken, ScopeModel scope) {
        // The link is the scope's verification URL, then the configured path (default
        // /verification/verify_scope), then token and scope-name parameters, e.g. base +
        // /verification/verify_scope?token=abc&scope=main.
        String url = scope.getVerificationUrl() + getVerificationScopePath() + "?token=" + verificationToken.getToken() + "&scope=" + scope.getName();
        // The preferred language picks the template folder and also the translation of the mail
        // title.
        String path = userData.getPreferredLanguage() + "/confirmation.html";
        Map<String, String> templateParameters = new HashMap<>();
        templateParameters.put("link", url);
        String content = getBean(MailSender.class).processHtmlTemplate(path, templateParameters);
        String title = getContext().getMessageTranslation("email.confirmation.title", userData.getPreferredLanguage());
        getBean(MailSender.class).sendMail(Collections.singletonList(userData.getEmail()), content, title);
    }

    /**
     * A rule duration is used only when present and above zero; null or 0 falls back to the
     * verification.token.duration.account-confirmation setting. That setting defaults to 30 days
     * in minutes, 43200, matching the minutes saveToken adds.
     */
    private int getVerificationTokenDuration(ScopeModel scope) {
        if (Objects.nonNull(scope.getScopeRule())) {
            Integer tokenDuration = scope.getScopeRule().getVerificationTokenDuration();
            if (tokenDuration != null && tokenDuration > 0) {
                return tokenDuration;
            }
        }
        return getContext().getEnv("verification.token.duration.account-confirmation", (int) TimeUnit.DAYS.toMinutes(30));
    }

    private String getVerificationScopePath() {
        return getContext().getEnv("app.verification.scope.path", "/verification/verify_scope");
    }

}
