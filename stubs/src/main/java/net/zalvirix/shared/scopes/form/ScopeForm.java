// Stand-in for the shared library net.zalvirix.shared (not the real one): the form of a scope.
package net.zalvirix.shared.scopes.form;

import lombok.Data;

import net.zalvirix.shared.scopes.model.ScopeRuleModel;

@Data
public class ScopeForm {
    private Long id;
    private String name;
    private String description;
    private String url;
    private String verificationUrl;
    private String secretKey;
    private String refreshSecretKey;
    private ScopeRuleModel scopeRule;
}
