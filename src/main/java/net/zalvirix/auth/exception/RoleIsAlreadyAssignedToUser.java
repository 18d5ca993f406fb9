/*
 * Checked exception whose message names both ids, for example "Role 3 is already assigned to user
 * 7".
 */
package net.zalvirix.auth.exception;

public class RoleIsAlreadyAssignedToUser extends Exception {
    public RoleIsAlreadyAssignedToUser(Long userId, Long role) {
        super("Role " + role + " is already assigned to user " + userId);
    }
}
