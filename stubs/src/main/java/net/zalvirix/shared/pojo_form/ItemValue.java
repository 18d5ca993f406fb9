// Stand-in for the shared library net.zalvirix.shared (not the real one): a labelled choice.
package net.zalvirix.shared.pojo_form;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemValue<T> {
    private String label;
    private T value;
}
