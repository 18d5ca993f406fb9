// Stand-in for the shared library net.zalvirix.shared (not the real one): one server error (code, type, message).
package net.zalvirix.shared.controller;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerErrorResponse {
    public static final String MAIL_AUTHENTICATION_ERROR = "MAIL_AUTHENTICATION_ERROR";

    private int code;
    private String type;
    private String message;
}
