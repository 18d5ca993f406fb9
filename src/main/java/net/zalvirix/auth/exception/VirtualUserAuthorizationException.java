/*
 * Specialises UserIsBlockedException, so any handler catching that type also catches this one.
 */
package net.zalvirix.auth.exception;

public class VirtualUserAuthorizationException extends UserIsBlockedException{
    public VirtualUserAuthorizationException(String message) {
        super(message);
    }
}
