// Stand-in for the shared library net.zalvirix.shared (not the real one): a key and its value (e.g. a sort field and direction).
package net.zalvirix.shared.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyValue {
    private String key;
    private Object value;
}
