// Stand-in for the shared library net.zalvirix.shared (not the real one): server types.
package net.zalvirix.shared.servers.providers;

public class ServerTypeProvider {
    public static final String LDAP = "LDAP";
}
