// Stand-in for a Kerberos-protected SOAP host (IIS/Active Directory style HTTP Negotiate) in the example and the tests: JDK GSS as the acceptor, with the service key from a keytab.
package stubhost;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

/**
 * Server side of HTTP Negotiate (SPNEGO or raw Kerberos tokens) for one service principal, e.g.
 * HTTP/localhost, whose key is read from a keytab (JAAS Krb5LoginModule, configured here, as
 * acceptor only). A request without a token gets 401 "WWW-Authenticate: Negotiate" and, as Windows
 * servers do, "WWW-Authenticate: NTLM"; a token that JDK GSS accepts in one step lets the request
 * through as the client's principal (the reply token, if any, is sent back in WWW-Authenticate);
 * any other token, NTLM messages included, is refused the same way.
 */
public class NegotiateServerAuthenticator extends Authenticator {

    private static final String NEGOTIATE = "Negotiate";

    private final Subject serviceSubject;
    private final GSSCredential serviceCredential;

    /**
     * Logs the service principal in from the keytab.
     *
     * @throws IllegalStateException if the key cannot be read or the login fails
     */
    public NegotiateServerAuthenticator(final String servicePrincipal, final String keytabPath) {
        try {
            LoginContext login = new LoginContext("StubNegotiateAcceptor", new Subject(), null,
                    new Configuration() {
                        @Override
                        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                            Map<String, String> options = new HashMap<>();
                            options.put("principal", servicePrincipal);
                            options.put("useKeyTab", "true");
                            options.put("keyTab", keytabPath);
                            options.put("storeKey", "true");
                            options.put("isInitiator", "false");
                            options.put("doNotPrompt", "true");
                            options.put("refreshKrb5Config", "true");
                            return new AppConfigurationEntry[] { new AppConfigurationEntry(
                                    "com.sun.security.auth.module.Krb5LoginModule",
                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
                        }
                    });
            login.login();
            this.serviceSubject = login.getSubject();
            this.serviceCredential = Subject.doAs(serviceSubject,
                    (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager.getInstance().createCredential(
                            null, GSSCredential.INDEFINITE_LIFETIME,
                            new Oid[] { new Oid("1.3.6.1.5.5.2"), new Oid("1.2.840.113554.1.2.2") },
                            GSSCredential.ACCEPT_ONLY));
        } catch (LoginException e) {
            throw new IllegalStateException("Cannot log in " + servicePrincipal + " from " + keytabPath, e);
        } catch (PrivilegedActionException e) {
            throw new IllegalStateException("No acceptor credential for " + servicePrincipal, e.getException());
        }
    }

    @Override
    public Result authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, NEGOTIATE + " ", 0, NEGOTIATE.length() + 1)) {
            try {
                byte[] token = Base64.getDecoder().decode(header.substring(NEGOTIATE.length() + 1).trim());
                GSSContext context = GSSManager.getInstance().createContext(serviceCredential);
                try {
                    byte[] reply = Subject.doAs(serviceSubject,
                            (PrivilegedExceptionAction<byte[]>) () -> context.acceptSecContext(token, 0, token.length));
                    if (context.isEstablished()) {
                        if (reply != null) {
                            exchange.getResponseHeaders().set("WWW-Authenticate",
                                    NEGOTIATE + " " + Base64.getEncoder().encodeToString(reply));
                        }
                        String client = context.getSrcName().toString();
                        int at = client.indexOf('@');
                        return new Success(new HttpPrincipal(at < 0 ? client : client.substring(0, at),
                                at < 0 ? "" : client.substring(at + 1)));
                    }
                } finally {
                    context.dispose();
                }
            } catch (IllegalArgumentException | PrivilegedActionException | GSSException e) {
                // refused below
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", NEGOTIATE);
        exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
        return new Retry(401);
    }

}
