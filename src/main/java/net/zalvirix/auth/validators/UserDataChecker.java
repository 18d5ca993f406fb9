package net.zalvirix.auth.validators;

import java.util.function.BiPredicate;

import net.zalvirix.auth.client.entity.UserDataForm;

/**
 * True when the edited profile is the current user's own one.
 */
public class UserDataChecker implements BiPredicate<Object, Long> {
    @Override
    public boolean test(Object form, Long currentUserId) {
        if (!(form instanceof UserDataForm userDataForm) || currentUserId == null) {
            return false;
        }
        return currentUserId.equals(userDataForm.getId());
    }
}
