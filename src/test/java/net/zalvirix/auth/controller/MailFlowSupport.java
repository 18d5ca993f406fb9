/*
 * Shared helpers for tests that follow mail: building scopes with a custom rule, registering
 * through the v3 endpoint, and reading mails from the in-memory mail server. Scopes made here use
 * the same request path prefix for their links, so a link cut from a mail by the link helper can
 * be posted straight back to MockMvc. The link and lastMail helpers read the recipient's last
 * matching mail, so they must be called after the request that sends it.
 */
package net.zalvirix.auth.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.model.ScopeRuleModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Scopes with a rule, registration through HTTP and the last mail a recipient got.
 */
abstract class MailFlowSupport extends AuthTestSupport {
    @Autowired
    AuthScopeService scopeService;
    @Autowired
    ScopeRepo scopeRepo;

    /** A scope whose links start with /api/v3/auth, so a mailed link is a request path here. */
    ScopeModel scope(Consumer<ScopeRuleModel> rule) {
        ScopeModel scope = new ScopeModel();
        // A random name keeps scopes from different tests and runs apart.
        scope.setName("s-" + UUID.randomUUID());
        scope.setUrl("/api/v3/auth");
        scope.setVerificationUrl("/api/v3/auth");
        // Tokens are filled in by the scope service before the first save, so the saved scope
        // already has them.
        scopeService.setScopeTokens(scope);
        scope.setScopeRule(new ScopeRuleModel());
        // The caller edits a fresh, empty rule before saving; passing an empty lambda keeps its
        // defaults.
        rule.accept(scope.getScopeRule());
        return scopeRepo.save(scope);
    }

    ResultActions register(String scope, String email, String password, String repeat) throws Exception {
        // Sends email, both password fields and a fixed name as JSON, with the target scope in the
        // AUTH_SCOPE header.
        return mvc.perform(post("/api/v3/auth/register").header("AUTH_SCOPE", scope).contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(Map.of("email", email, "password", password, "repeatPassword", repeat, "name", "N"))));
    }

    String lastMail(String to) throws Exception {
        String body = null;
        // Loops over every received mail and overwrites the body on each match, so the last mail
        // wins. The result is null if none matched. A match requires the full recipient list to
        // equal the address, so a mail with several recipients is skipped.
        for (var mail : greenMail.getReceivedMessages())
            if (GreenMailUtil.getAddressList(mail.getAllRecipients()).equals(to))
                body = GreenMailUtil.getBody(mail);
        return body;
    }

    /** The first link of the recipient's last mail. */
    String link(String to) throws Exception {
        String body = lastMail(to);
        // For a body holding <a href="/api/v3/auth/x?t=1">, adding 6 skips past href=" and the cut
        // stops at the first ">, giving /api/v3/auth/x?t=1. The recipient must already have a
        // mail.
        return body.substring(body.indexOf("href=\"") + 6, body.indexOf("\">"));
    }
}
