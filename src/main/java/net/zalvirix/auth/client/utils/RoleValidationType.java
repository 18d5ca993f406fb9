/*
 * Chooses whether TokenValidator needs every listed role (ALL) or one (ONE).
 */
package net.zalvirix.auth.client.utils;

public enum RoleValidationType {
    ALL, ONE
}
