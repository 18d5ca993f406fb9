// Stand-in for the shared library net.zalvirix.shared (not the real one): a scope rule forbids the action.
package net.zalvirix.shared.scopes.exception;

import net.zalvirix.shared.exceptions.StandardException;

public class ScopeRuleException extends StandardException {
    public ScopeRuleException(String message) {
        super(null, message);
    }
}
