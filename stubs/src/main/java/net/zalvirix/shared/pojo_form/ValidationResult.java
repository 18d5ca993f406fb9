// Stand-in for the shared library net.zalvirix.shared (not the real one): outcome of one validator: passed, or failed with a message key.
package net.zalvirix.shared.pojo_form;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationResult {
    public static final ValidationResult PASSED = new ValidationResult(true, null);

    private boolean passed;
    private String errorMessage;

    public static ValidationResult fail(String message) {
        return new ValidationResult(false, message);
    }
}
