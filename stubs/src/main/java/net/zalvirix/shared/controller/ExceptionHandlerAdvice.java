// Stand-in for the shared library net.zalvirix.shared (not the real one): maps the shared exceptions to HTTP statuses with a JSON body naming the message key and exception type.
package net.zalvirix.shared.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.exceptions.StandardException;
import net.zalvirix.shared.exceptions.StatusException;
import net.zalvirix.shared.exceptions.ValidationFailedException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

// Spring picks the handler of the closest superclass, so subclasses (e.g. UserIsBlockedException) get their base's status.
@RestControllerAdvice
public class ExceptionHandlerAdvice {
    @ExceptionHandler({AuthorizationNotFoundException.class, AuthorizationFailedException.class})
    public ResponseEntity<Map<String, Object>> unauthorized(StandardException e) {
        return body(HttpStatus.UNAUTHORIZED, e);
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<Map<String, Object>> forbidden(AccessDeniedException e) {
        return body(HttpStatus.FORBIDDEN, e);
    }

    @ExceptionHandler(ItemNotFoundException.class)
    public ResponseEntity<Map<String, Object>> notFound(ItemNotFoundException e) {
        return body(HttpStatus.NOT_FOUND, e);
    }

    @ExceptionHandler(StatusException.class)
    public ResponseEntity<Map<String, Object>> status(StatusException e) {
        return body(e.getStatus() == null ? HttpStatus.BAD_REQUEST : e.getStatus(), e);
    }

    @ExceptionHandler(ValidationFailedException.class)
    public ResponseEntity<Map<String, Object>> invalid(ValidationFailedException e) {
        ResponseEntity<Map<String, Object>> res = body(HttpStatus.BAD_REQUEST, e);
        res.getBody().put("context", e.getValidationContext());
        return res;
    }

    @ExceptionHandler(StandardException.class)
    public ResponseEntity<Map<String, Object>> other(StandardException e) {
        return body(HttpStatus.BAD_REQUEST, e);
    }

    private ResponseEntity<Map<String, Object>> body(HttpStatus status, RuntimeException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", e.getMessage());
        body.put("type", e.getClass().getSimpleName());
        return ResponseEntity.status(status).body(body);
    }
}
