// Stand-in for the shared library net.zalvirix.shared (not the real one): what the services need to know about the signed-in caller.
package net.zalvirix.shared.annotations.security;

public interface ISecurityUtils {
    String getLogin();
}
