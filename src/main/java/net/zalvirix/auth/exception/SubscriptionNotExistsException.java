/*
 * Unchecked exception without constructors or fields, so it carries a null message.
 */
package net.zalvirix.auth.exception;

public class SubscriptionNotExistsException  extends RuntimeException{

}
