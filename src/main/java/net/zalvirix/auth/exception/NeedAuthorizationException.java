package net.zalvirix.auth.exception;

/**
 * exception that should be thrown when authorization needs to step in
 */
public class NeedAuthorizationException extends Exception {
}
