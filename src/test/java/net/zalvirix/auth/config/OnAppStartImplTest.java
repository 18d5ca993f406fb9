/*
 * Checks that application startup has seeded the admin login, the Default scope, an
 * admin-to-ROLE_ADMIN link in that scope, and the admin's membership in it. Running the startup
 * hook a second time must leave the row counts of all five repositories exactly as they were.
 */
package net.zalvirix.auth.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.repository.RolesToUserRepo;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.repository.UserInScopeRepo;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.scopes.repository.ScopeRepo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OnAppStartImplTest extends AuthTestSupport {
    @Autowired
    WebContext context;
    @Autowired
    ScopeRepo scopeRepo;
    @Autowired
    RolesToUserRepo rolesToUserRepo;
    @Autowired
    UserInScopeRepo userInScopeRepo;
    @Autowired
    UserDataRepository userDataRepository;

    @Test
    void firstStartSeedsAdminAndDefaultScopeAndSecondStartChangesNothing() {
        var admin = loginPasswordRepo.findByLogin("admin").orElseThrow();
        var scope = scopeRepo.findAll().stream().filter(s -> s.getName().equals("Default")).findFirst().orElseThrow();
        // The role link must join the admin's login-password id, the ROLE_ADMIN role, and the
        // Default scope all at once, not in separate rows.
        assertTrue(rolesToUserRepo.findAll().stream().anyMatch(r -> r.getPassword().getId().equals(admin.getId())
                && r.getRole().getRole().equals("ROLE_ADMIN") && r.getRole().getScope().getId().equals(scope.getId())));
        assertTrue(userInScopeRepo.findAll().stream().anyMatch(m -> m.getUser().getLogin().equals("admin")
                && m.getScope().getId().equals(scope.getId())));

        // Counts are taken in a fixed order: logins, scopes, role links, memberships, user data.
        // The same order is used after the rerun so the two arrays line up.
        long[] before = {loginPasswordRepo.count(), scopeRepo.count(), rolesToUserRepo.count(), userInScopeRepo.count(), userDataRepository.count()};
        // Reruns the startup hook on an already seeded database, which is what makes this an
        // idempotence check.
        context.getBean(OnAppStartImpl.class).onAppRun(context);
        long[] after = {loginPasswordRepo.count(), scopeRepo.count(), rolesToUserRepo.count(), userInScopeRepo.count(), userDataRepository.count()};
        // Compares the string forms because assertEquals on two long arrays compares references,
        // not contents.
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(after));
    }
}
