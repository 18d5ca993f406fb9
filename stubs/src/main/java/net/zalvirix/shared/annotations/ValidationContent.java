// Stand-in for the shared library net.zalvirix.shared (not the real one): what a validator gets besides the value (context, edit or add).
package net.zalvirix.shared.annotations;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.zalvirix.shared.config.WebContext;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationContent {
    private WebContext.LocalWebContext context;
    private boolean edit;
}
