// Stand-in for the shared library net.zalvirix.shared (not the real one): the rules a scope sets for its users.
package net.zalvirix.shared.scopes.model;

import jakarta.persistence.Embeddable;

import lombok.Data;

@Data
@Embeddable
public class ScopeRuleModel {
    private Boolean verificationRequired = false;
    private Boolean registrationAllowed = true;
    private Boolean allowPhoneOperations = false;
    /**
     * "<min length>:<RULE,...>", e.g. "8:UPPER,NUMBER".
     */
    private String passwordRules;
    private Integer tokenDuration;
    private Integer verificationTokenDuration;
    /**
     * "<length>:<symbols>" or the symbols alone.
     */
    private String scopeTokenSymbols;
}
