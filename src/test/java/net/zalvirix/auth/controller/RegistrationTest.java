/*
 * Tests registration and what follows it: hashed storage, the user's own scope, role grants,
 * password rules, closed scopes, mail verification links and invitations. Scopes with custom rules
 * come from the shared scope helper, and links and mail text are read back from the in-memory mail
 * server. Each test uses random emails or scope names so that registrations never clash.
 */
package net.zalvirix.auth.controller;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import net.zalvirix.auth.repository.InvitationRepo;
import net.zalvirix.auth.repository.UserRoleRepo;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.VerificationTokenService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class RegistrationTest extends MailFlowSupport {
    @Autowired
    UserRoleRepo roleRepo;
    @Autowired
    InvitationRepo invitationRepo;
    @Autowired
    ProfilePageService profiles;
    @Autowired
    VerificationTokenService tokens;

    @Test
    void registerStoresHashedLoginOwnScopeAndEveryUserRolesThenSignsIn() throws Exception {
        var scope = scope(rule -> { });
        // A role saved in the scope before registration; the roles[0] check below shows the new
        // user is given it.
        roleRepo.save(new UserRole("ROLE_READER", true, false, scope));
        String email = UUID.randomUUID() + "@b.test";
        register(scope.getName(), email, "Plain-pass-1", "Plain-pass-1").andExpect(status().isOk());

        // The stored password must differ from the plain text that was sent.
        assertNotEquals("Plain-pass-1", loginPasswordRepo.findByLogin(email).orElseThrow().getPassword());
        var user = profiles.findByLogin(email).orElseThrow();
        // Registration also creates a scope for the user, named with the user data id followed by
        // an underscore.
        var own = scopeRepo.findAll().stream().filter(s -> s.getName().startsWith(user.getId() + "_")).findFirst().orElseThrow();
        login(scope.getName(), email, "Plain-pass-1").andExpect(status().isOk())
                .andExpect(jsonPath("$.roles[0]").value("ROLE_READER"));
        // In their own scope the user is ROLE_ADMIN.
        login(own.getName(), email, "Plain-pass-1").andExpect(jsonPath("$.roles[0]").value("ROLE_ADMIN"));
    }

    @Test
    void registrationRefusesMismatchWeakPasswordsAndClosedScope() throws Exception {
        // Rule "8:UPPER,NUMBER" means at least 8 characters, plus an uppercase letter and a
        // number, as the messages below show.
        String strict = scope(rule -> rule.setPasswordRules("8:UPPER,NUMBER")).getName();
        String email = UUID.randomUUID() + "@b.test", error = "$.context.data.password[0].errorMessage";
        // A repeat that does not match fails under the repeatPassword field.
        register("Default", email, "Plain-pass-1", "Plain-pass-2").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.context.data.repeatPassword").exists());
        register("Default", email, "short", "short").andExpect(status().isBadRequest())
                .andExpect(jsonPath(error).value("global.validation.password.short"));
        // "lower-case-1" is long enough and has a digit but no uppercase letter.
        register(strict, email, "lower-case-1", "lower-case-1")
                .andExpect(jsonPath(error).value("global.app.password.should_contain_uppercase"));
        // "Upper-case" has 10 characters and an uppercase letter but no digit.
        register(strict, email, "Upper-case", "Upper-case")
                .andExpect(jsonPath(error).value("global.app.password.should_contain_number"));
        // With a bare length rule of "8", the 9-character all-lowercase "plainpass" is accepted.
        String lengthOnly = scope(rule -> rule.setPasswordRules("8")).getName();
        // The "len-" prefix keeps this success from claiming the email that the last assertion
        // expects to be unused.
        register(lengthOnly, "len-" + email, "plainpass", "plainpass").andExpect(status().isOk());
        // A scope with registration turned off refuses a valid form with ScopeRuleException.
        register(scope(rule -> rule.setRegistrationAllowed(false)).getName(), email, "Plain-pass-1", "Plain-pass-1")
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.type").value("ScopeRuleException"));
        // None of the refused attempts stored a login for the email.
        assertTrue(loginPasswordRepo.findByLogin(email).isEmpty());
    }

    @Test
    void verificationMailLinkVerifiesOnceAndResendReplacesTheLink() throws Exception {
        String scope = scope(rule -> rule.setVerificationRequired(true)).getName();
        String email = UUID.randomUUID() + "@b.test";
        register(scope, email, "Plain-pass-1", "Plain-pass-1").andExpect(status().isOk());
        String first = link(email);
        // Sign-in is refused with VerificationException until the link is used.
        login(scope, email, "Plain-pass-1").andExpect(jsonPath("$.type").value("VerificationException"));

        // Resend mails a new link, and the first link stops working with 404.
        mvc.perform(post("/api/v3/auth/verification/resend").param("email", email).param("scope", scope)).andExpect(status().isOk());
        String second = link(email);
        assertNotEquals(first, second);
        mvc.perform(post(first)).andExpect(status().isNotFound());
        // An unknown token answers 404, while an expired one answers 400 with the token.expired
        // message.
        mvc.perform(post("/api/v3/auth/verification/verify_scope?token=unknown&scope=" + scope)).andExpect(status().isNotFound());
        // Saved with -1 as its second argument, a token the endpoint is expected to treat as
        // expired.
        var expired = tokens.saveToken(profiles.findByLogin(email).orElseThrow(), -1);
        mvc.perform(post("/api/v3/auth/verification/verify_scope").param("token", expired.getToken()).param("scope", scope))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("global.exceptions.token.expired"));

        mvc.perform(post(second)).andExpect(status().isOk());
        // The link verifies once; a second use is refused with 400.
        mvc.perform(post(second)).andExpect(status().isBadRequest());
        login(scope, email, "Plain-pass-1").andExpect(status().isOk());
    }

    @Test
    void invitationIsMailedListedAndAcceptedOnceByRegistering() throws Exception {
        String admin = token("Default", "admin", ADMIN_PASSWORD);
        String email = UUID.randomUUID() + "@b.test";
        long id = json(mvc.perform(signed(post("/api/v2/auth/invitation/add"), "Default", admin)
                .contentType(MediaType.APPLICATION_JSON).content("{\"email\":\"" + email + "\"}")).andExpect(status().isOk())).get("id").asLong();
        // The mail names the inviting login, and its link ends with the invitation id.
        assertTrue(lastMail(email).contains("admin invites you") && link(email).endsWith("/invitation/info?id=" + id));
        // The JSONPath filter selects the listed invitation with this id and checks its email.
        mvc.perform(signed(get("/api/v2/auth/invitation/list?limit=1000"), "Default", admin))
                .andExpect(jsonPath("$.content[?(@.id == " + id + ")].email").value(email));
        mvc.perform(get("/api/v2/auth/invitation/list")).andExpect(status().isUnauthorized());

        String other = scope(rule -> { }).getName();
        // Registering in another scope with the invitationId accepts the invitation, and the user
        // can then sign into Default.
        registerInvited(other, email, id).andExpect(status().isOk());
        String user = token("Default", email, "Plain-pass-1");
        mvc.perform(signed(get("/api/v2/auth/invitation/list"), "Default", user)).andExpect(status().isForbidden());
        // A second registration with the same invitation fails with the already-accepted message.
        registerInvited(other, email, id).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.invitation_already_accept"));

        // Clearing the id makes save insert a copy, unaccepted and due one second in the past, so
        // the next registration hits the expired check.
        var late = invitationRepo.findById(id).orElseThrow();
        late.setId(null);
        late.setAccepted(false);
        late.setDateDue(new Date(System.currentTimeMillis() - 1000));
        late = invitationRepo.save(late);
        registerInvited(other, email, late.getId())
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("global.exceptions.invitation_expired"));
    }

    private ResultActions registerInvited(String scope, String email, long invitationId) throws Exception {
        // Unlike register, it sends no name field and passes the invitation id as a query
        // parameter.
        return mvc.perform(post("/api/v3/auth/register").param("invitationId", String.valueOf(invitationId)).header("AUTH_SCOPE", scope)
                .contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(Map.of("email", email, "password", "Plain-pass-1", "repeatPassword", "Plain-pass-1"))));
    }
}
