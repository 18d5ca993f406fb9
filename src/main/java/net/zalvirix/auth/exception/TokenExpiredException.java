/*
 * Direct Throwable subtype, hence checked, whose message is the token string itself.
 */
package net.zalvirix.auth.exception;

public class TokenExpiredException extends Throwable {
    public TokenExpiredException(String token) {
        super(token);
    }
}
