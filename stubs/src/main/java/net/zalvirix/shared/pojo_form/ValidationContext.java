// Stand-in for the shared library net.zalvirix.shared (not the real one): the validation failures of a form, keyed by field name.
package net.zalvirix.shared.pojo_form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ValidationContext {
    private boolean containsErrors;
    private Map<String, List<ValidationResult>> data = new HashMap<>();
}
