package net.zalvirix.auth.service;

import java.util.Date;
import java.util.Optional;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.client.entity.UserDataForm;
import net.zalvirix.auth.exception.UserIsBlockedException;
import net.zalvirix.auth.exception.VerificationException;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.scopes.model.ScopeModel;

import org.springframework.stereotype.Service;

/**
 * User profiles. Deletion only marks the profile, so sync clients still see it (hiddenBySystem);
 * lookups by login or email skip marked profiles.
 */
@Service
@DataRetrieverDescription(model = UserData.class, form = UserDataForm.class, repo = UserDataRepository.class)
@DeleteStrategy(2)
public class ProfilePageService extends PaginationService<UserData> {

    public ProfilePageService(WebContext holder) {
        super(holder);
    }

    public Optional<UserData> findByLogin(String login) {
        return getRepository().filteredFirst(getFilterImpl().eq("login", login).and(getNotDeletedQuery()));
    }

    public Optional<UserData> findByEmail(String email) {
        return getRepository().filteredFirst(getFilterImpl().eq("email", email).and(getNotDeletedQuery()));
    }

    public UserData savePhoto(Long id, String url) {
        UserData user = findByIdOrThrow(id);
        user.setPhoto(url);
        user.setLastUpdate(new Date());
        return getRepository().save(user);
    }

    /**
     * A blocked user is always refused. An unverified user (null counts as unverified) is refused
     * only when the scope's rule requires verification.
     */
    public void checkVerifiedUser(UserData user, ScopeModel scope) {
        if (Boolean.TRUE.equals(user.getBlocked())) {
            throw new UserIsBlockedException("global.exceptions.user_is_blocked");
        }
        if (scope != null && scope.getScopeRule() != null
                && Boolean.TRUE.equals(scope.getScopeRule().getVerificationRequired())
                && !Boolean.TRUE.equals(user.getVerified())) {
            throw new VerificationException(user.getLogin(), "global.exceptions.user_not_verified");
        }
    }

    /**
     * The login, the blocked and verified flags and the deletion mark are kept from the stored
     * profile unless an admin edits it; every edit refreshes lastUpdate for the sync endpoints.
     */
    @Override
    public UserData preEdit(UserData object, UserData original) {
        if (original != null && !isAdmin()) {
            object.setLogin(original.getLogin());
            object.setBlocked(original.getBlocked());
            object.setVerified(original.getVerified());
        }
        if (original != null) {
            object.setDeleted(original.getDeleted());
        }
        object.setLastUpdate(new Date());
        return super.preEdit(object, original);
    }

    private boolean isAdmin() {
        try {
            return getUtils().isAdmin();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
