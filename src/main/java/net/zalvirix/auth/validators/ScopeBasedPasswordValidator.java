/*
 * Checks a password against the rules of the scope carried by a registration or change-password
 * form. It falls back to the shared PasswordValidator when there is no scope or the scope defines
 * no password rules. Rules are read as a minimum length, optionally followed by a colon and
 * comma-separated flags UPPER, NUMBER and SYMBOL. The checks run in that order and the first
 * failure returns its message key.
 */
package net.zalvirix.auth.validators;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.zalvirix.auth.form.ChangePasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.pojo_form.ValidationResult;
import net.zalvirix.shared.postgres.form.DefaultForm;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.validation.PasswordValidator;
import net.zalvirix.shared.validation.ValueValidator;

public class ScopeBasedPasswordValidator implements ValueValidator<DefaultForm, String> {
    @Override
    public ValidationResult validate(DefaultForm element, String value, ValidationContent content) {
        if (value == null || value.isEmpty()) {
            return ValidationResult.fail("global.app.password.should_not_be_null");
        }
        // The empty check runs before trimming, so an all-space value gets past it and is then
        // measured as empty.
        value = value.trim();
        ScopeModel scope = extractScope(element);

        if (scope == null || scope.getScopeRule() == null
                || scope.getScopeRule().getPasswordRules() == null
                || scope.getScopeRule().getPasswordRules().trim().isEmpty()
        ) {
            return new PasswordValidator().validate(element,value,content);
        }

        String passwordRules = scope.getScopeRule().getPasswordRules();
        String[] rules = passwordRules.split(":");
        // For "8:UPPER,NUMBER" this gives 8 and the flags [UPPER, NUMBER]; "10" alone gives no
        // flags, and a non-numeric prefix makes parseInt throw NumberFormatException.
        int ruleLength = Integer.parseInt(rules[0]);
        if (value.length() < ruleLength)
            return ValidationResult.fail("global.app.password.should_have_more_than_" + ruleLength + "_characters");

        // Flags are compared case-sensitively after trimming, and unknown ones are ignored.
        List<String> otherRules = rules.length < 2 ? List.of() : Stream.of(rules[1].split(",")).map(String::trim).toList();

        if (otherRules.contains("UPPER")) {
            if (!Pattern.compile("[A-Z]").matcher(value).find()) {
                return ValidationResult.fail("global.app.password.should_contain_uppercase");
            }
        }

        if (otherRules.contains("NUMBER")) {
            if (!Pattern.compile("\\d").matcher(value).find()) {
                return ValidationResult.fail("global.app.password.should_contain_number");
            }
        }

        if (otherRules.contains("SYMBOL")) {
            // Any character outside ASCII letters and digits counts, including an inner space or
            // an accented letter.
            if (!Pattern.compile("[^a-zA-Z0-9]").matcher(value).find()) {
                return ValidationResult.fail("global.app.password.should_contain_symbol");
            }
        }

        return ValidationResult.PASSED;
    }

    private ScopeModel extractScope(DefaultForm element) {
        // Other form types carry no scope here, so they always get the default validator.
        if (element instanceof RegistrationForm)
            return ((RegistrationForm) element).getScope();
        if (element instanceof ChangePasswordForm)
            return ((ChangePasswordForm) element).getScope();
        return null;
    }
}
