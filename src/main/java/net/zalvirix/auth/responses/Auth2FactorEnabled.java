/*
 * Response telling whether two-factor authentication is enabled (false by default), together with
 * a code.
 */
package net.zalvirix.auth.responses;

import lombok.Data;

@Data
public class Auth2FactorEnabled {
    private Boolean enabled = false;
    private String code;
}
