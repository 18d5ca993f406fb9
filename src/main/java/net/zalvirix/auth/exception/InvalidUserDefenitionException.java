/*
 * Extends Throwable directly, so it is checked yet escapes catch (Exception) blocks.
 */
package net.zalvirix.auth.exception;

public class InvalidUserDefenitionException extends Throwable {
    public InvalidUserDefenitionException(String s) {
        super(s);
    }
}
