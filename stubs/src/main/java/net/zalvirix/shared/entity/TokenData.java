// Stand-in for the shared library net.zalvirix.shared (not the real one): the scope header and bearer token of a request.
package net.zalvirix.shared.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TokenData {
    private String scope;
    private String token;
}
