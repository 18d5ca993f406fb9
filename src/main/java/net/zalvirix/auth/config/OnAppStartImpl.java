/*
 * Seeds an empty installation at startup with an administrator account and a default scope. The
 * first block runs only when no login-password records exist: it saves an admin UserData, then a
 * LoginPassword holding a freshly generated, hashed password. The second block runs only when no
 * scopes exist, independently of the first. It looks up that admin to create the Default scope, a
 * ROLE_ADMIN role in it, the role-to-login link and the admin's scope membership.
 */
package net.zalvirix.auth.config;

import java.security.SecureRandom;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.UserInScopeModel;
import net.zalvirix.auth.repository.LoginPasswordRepo;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.repository.UserInScopeRepo;
import net.zalvirix.auth.repository.UserRoleRepo;
import net.zalvirix.auth.role_validator.entity.RolesToUser;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.RoleToUserService;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.beans.OnAppStart;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Order(0)
public class OnAppStartImpl implements OnAppStart {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Draws 18 random bytes and encodes them with the URL-safe Base64 alphabet. Because 18 is a
     * multiple of 3, the result is exactly 24 characters and dropping padding changes nothing.
     */
    private static String generateInitialPassword() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public void onAppRun(WebContext context) {
        if(context.getBean(LoginPasswordRepo.class).count() == 0) {
            var user = new UserData();
            user.setLogin("admin");
            user.setEmail("admin");
            user.setName("admin");
            user.setBlocked(false);
            user.setVerified(true);
            // The user row is saved before, and outside the try of, the password record, so it
            // stays stored if saving the password fails.
            context
                    .getBean(UserDataRepository.class)
                    .save(user);
            //save password
            try {
                var lp = new LoginPassword();
                lp.setLogin(user.getLogin());
                var initialPassword = generateInitialPassword();
                var pwd = context.getBean(PasswordService.class)
                        .toPassword(initialPassword, false);
                lp.setPassword(pwd);
                lp.setTwoFactor(false);
                context.getBean(LoginPasswordRepo.class).save(lp);
                log.warn("Initial password for user '" + user.getLogin() + "': " + initialPassword
                        + " - change it after the first login");
            }
            catch (Exception ex) {
                log.info(ex.getMessage() + " CANNOT SAVE LP");
            }
        }
        var scopeService = context.getBean(ScopeRepo.class);
        if(scopeService.count() == 0) {
            // Both lookups call get on an Optional, so this block throws NoSuchElementException
            // when no user or password record with login 'admin' exists.
            var user = context.getBean(ProfilePageService.class)
                    .findByLogin("admin").get();
            var loginPassword = context.getBean(LoginPasswordService.class)
                    .findUserByLogin("admin").get();
            var scope = new ScopeModel();
            scope.setName("Default");
            scope.setDescription("Default");
            scope.setUserDataId(user.getId());
            // Scope tokens are set before the first save so the stored row already carries them.
            // The instance returned by save replaces the local one and is what the role and the
            // membership reference.
            context.getBean(AuthScopeService.class)
                    .setScopeTokens(scope);
            scope = context.getBean(ScopeRepo.class)
                    .save(scope);
            var userRole = new UserRole();
            userRole.setRole("ROLE_ADMIN");
            userRole.setScope(scope);
            // The role is saved before the role-to-user link and the membership are built, so each
            // of them refers to stored rows.
            userRole = context.getBean(UserRoleRepo.class).save(userRole);
            var rolesToUser = new RolesToUser();
            rolesToUser.setPassword(loginPassword);
            rolesToUser.setRole(userRole);
            context.getBean(RoleToUserService.class)
                    .save(rolesToUser);
            var userInScopeModel = new UserInScopeModel();
            userInScopeModel.setScope(scope);
            userInScopeModel.setUser(user);
            context.getBean(UserInScopeRepo.class).save(userInScopeModel);
        }
    }

}
