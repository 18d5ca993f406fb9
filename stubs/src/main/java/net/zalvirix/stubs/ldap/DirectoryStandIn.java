// Stand-in for an Active Directory server (not a real one): UnboundID's in-memory directory that takes simple binds as DOMAIN\login.
package net.zalvirix.stubs.ldap;

import java.util.Arrays;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Users live under CN=Users,DC=example,DC=com (the search base) as CN=login. A bind as
 * EXAMPLE\login (any case of the domain) is a bind as that entry; a bind by DN works as well.
 */
public class DirectoryStandIn {
    public static final String BASE = "DC=example,DC=com";
    public static final String DOMAIN = "EXAMPLE";

    /**
     * Arguments: port, then users as login:password:givenname:sn:mail:telephonenumber. Without
     * users it seeds the service account svc / svc-pass and jdoe / jdoe-pass.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        String[] users = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{
                "svc:svc-pass:Service:Account::", "jdoe:jdoe-pass:John:Doe:jdoe@example.com:+15550100"};
        start(port, users);
        System.out.println("Directory stand-in on port " + port + ", base " + BASE + ", domain " + DOMAIN);
    }

    /** Port 0 takes a free port: read it with getListenPort(). */
    public static InMemoryDirectoryServer start(int port, String... users) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                String name = bind.getBindDN();
                if (name.regionMatches(true, 0, DOMAIN + "\\", 0, DOMAIN.length() + 1))
                    request.setRequest(new SimpleBindRequest(
                            userDn(name.substring(DOMAIN.length() + 1)), bind.getPassword().getValue()));
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add("dn: CN=Users," + BASE, "objectClass: container", "cn: Users");
        for (String user : users) {
            String[] f = (user + ":::::").split(":", -1);
            Entry entry = new Entry(userDn(f[0]));
            entry.addAttribute("objectClass", "user");
            entry.addAttribute("sAMAccountName", f[0]);
            entry.addAttribute("userPassword", f[1]);
            String[] names = {"givenname", "sn", "mail", "telephonenumber"};
            for (int i = 0; i < names.length; i++)
                if (!f[i + 2].isEmpty())
                    entry.addAttribute(names[i], f[i + 2]);
            server.add(entry);
        }
        server.startListening();
        return server;
    }

    private static String userDn(String login) throws LDAPException {
        return new DN(new RDN("CN", login), new DN("CN=Users," + BASE)).toString();
    }
}
