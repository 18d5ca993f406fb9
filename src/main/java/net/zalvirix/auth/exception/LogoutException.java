/*
 * Unchecked exception; its ResponseStatus annotation makes Spring MVC answer 401 Unauthorized when
 * it escapes a handler.
 */
package net.zalvirix.auth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class LogoutException extends RuntimeException{
    public LogoutException(String message) {
        super(message);
    }
}
