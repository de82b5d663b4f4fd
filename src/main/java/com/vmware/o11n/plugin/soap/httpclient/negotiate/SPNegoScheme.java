/*
 * Implements HTTP Negotiate authentication for commons-httpclient 3.x by turning a username and
 * password into a Kerberos SPNEGO token on demand. The client passes each Negotiate challenge to
 * processChallenge and then calls authenticate. authenticate resolves the service principal name,
 * logs in through JAAS with a configuration built in code, and runs TokenAction as the logged-in
 * subject to build the first GSS token. One state field, shared by these calls, decides readiness
 * and completion: the first challenge arms it, a produced token or a failure completes it, and a
 * later challenge marks the exchange refused.
 */
package com.vmware.o11n.plugin.soap.httpclient.negotiate;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.commons.lang.StringUtils;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPNEGO ("Negotiate") authentication scheme for commons-httpclient 3.x. For each request to
 * authenticate it logs in to Kerberos with the username and password of the credentials (JAAS
 * Krb5LoginModule, configured here, no ticket cache), asks the KDC for a ticket to the service
 * principal read from the client parameter {@value #SPN_PARAMETER} and sends the JDK GSS token
 * as "Negotiate &lt;base64&gt;". Without that parameter the SPN is HTTP@ the target host.
 */
public class SPNegoScheme implements AuthScheme {

    private static final Logger log = LoggerFactory.getLogger(SPNegoScheme.class);

    /**
     * The client parameter holding the service principal name, e.g. HTTP/host.example.com
     */
    public static final String SPN_PARAMETER = "http.authentication.spnego.spn";

    /**
     * Sent as the prefix of the Authorization value and compared case-insensitively with the
     * scheme of each incoming challenge.
     */
    private static final String SCHEME_NAME = "Negotiate";

    /**
     * Mechanism given to createContext in TokenAction.
     */
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    /**
     * Name type chosen in TokenAction when the SPN contains a slash; any other SPN is read as a
     * host-based service name.
     */
    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    /**
     * Label of the JAAS login; ClientLoginConfiguration returns the same single entry whatever
     * name is asked for, so no external JAAS file entry is looked up.
     */
    private static final String LOGIN_ENTRY = "SPNegoClient";

    /**
     * CHALLENGE_RECEIVED is the only state reached by a first challenge, and TOKEN_GENERATED and
     * FAILED are the two states isComplete treats as finished.
     */
    private enum State {
        UNINITIATED, CHALLENGE_RECEIVED, TOKEN_GENERATED, FAILED
    }

    /**
     * Per-instance handshake state; a new scheme starts here and only processChallenge and
     * authenticate move it.
     */
    private State state = State.UNINITIATED;

    /**
     * {@inheritDoc}
     */
    public void processChallenge(String challenge) throws MalformedChallengeException {
        // Only the scheme token of the challenge is used; any data after it is not stored.
        String s = AuthChallengeParser.extractScheme(challenge);
        // A challenge for another scheme, e.g. Basic, throws here and leaves the state unchanged.
        if (!s.equalsIgnoreCase(getSchemeName())) {
            throw new MalformedChallengeException("Invalid Negotiate challenge: " + challenge);
        }
        // a challenge after the token was sent means the server refused it
        this.state = this.state == State.UNINITIATED ? State.CHALLENGE_RECEIVED : State.FAILED;
    }

    /**
     * {@inheritDoc}
     */
    public String getSchemeName() {
        return SCHEME_NAME;
    }

    /**
     * Negotiate has no parameters.
     */
    public String getParameter(String name) {
        return null;
    }

    /**
     * Negotiate has no realm.
     */
    public String getRealm() {
        return null;
    }

    /**
     * @deprecated use {@link #getSchemeName()}
     */
    @Deprecated
    public String getID() {
        return SCHEME_NAME;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConnectionBased() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isComplete() {
        // CHALLENGE_RECEIVED still counts as incomplete, so authenticate can be called for it.
        return this.state == State.TOKEN_GENERATED || this.state == State.FAILED;
    }

    /**
     * @deprecated use {@link #authenticate(Credentials, HttpMethod)}
     */
    @Deprecated
    public String authenticate(Credentials credentials, String method, String uri)
            throws AuthenticationException {
        // Only the HttpMethod overload is supported; this deprecated form always throws.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Logs in with the credentials and returns "Negotiate &lt;base64 token&gt;" for the SPN.
     */
    public String authenticate(Credentials credentials, HttpMethod method)
            throws AuthenticationException {
        // Only UNINITIATED is rejected: CHALLENGE_RECEIVED, TOKEN_GENERATED and FAILED all go on
        // to a new login.
        if (this.state == State.UNINITIATED) {
            throw new AuthenticationException("Negotiate authentication process has not been initiated");
        }
        // The Kerberos login needs a name and password; NTCredentials passes because it extends
        // UsernamePasswordCredentials, and a null credentials object is reported as null without a
        // state change.
        if (!(credentials instanceof UsernamePasswordCredentials)) {
            throw new InvalidCredentialsException("Credentials cannot be used for Negotiate authentication: "
                    + (credentials == null ? null : credentials.getClass().getName()));
        }
        UsernamePasswordCredentials up = (UsernamePasswordCredentials) credentials;
        // Resolved before the login, so a bad URI fails without a Kerberos login being attempted.
        String spn = getServicePrincipalName(method);
        log.debug("Negotiate authentication of {} for service principal {}", up.getUserName(), spn);
        try {
            // A fresh login on each call; a wrong password surfaces as LoginException and ends in
            // FAILED.
            LoginContext loginContext = login(up.getUserName(), up.getPassword());
            try {
                // doAs makes the subject's Kerberos ticket visible to JGSS inside TokenAction; a
                // GSSException from it arrives wrapped in PrivilegedActionException.
                byte[] token = Subject.doAs(loginContext.getSubject(), new TokenAction(spn));
                // Set only once a token exists, so any thrown path leaves the state to the catch
                // blocks below.
                this.state = State.TOKEN_GENERATED;
                return SCHEME_NAME + " " + Base64.getEncoder().encodeToString(token);
            } finally {
                // Logout runs after success and after a token failure; a LoginException thrown by
                // logout itself is caught below and marks FAILED even though a token was built.
                loginContext.logout();
            }
        } catch (LoginException e) {
            // Both failure paths set FAILED so isComplete reports the exchange finished.
            this.state = State.FAILED;
            throw new AuthenticationException("Kerberos login failed for " + up.getUserName() + ": "
                    + e.getMessage(), e);
        } catch (PrivilegedActionException e) {
            this.state = State.FAILED;
            // Reports the exception that doAs wrapped, not the wrapper.
            throw new AuthenticationException("Unable to create a Kerberos token for " + spn + ": "
                    + e.getException().getMessage(), e.getException());
        }
    }

    private static String getServicePrincipalName(HttpMethod method) throws AuthenticationException {
        // A blank value counts as unset and falls through to the host-based name.
        Object spn = method.getParams().getParameter(SPN_PARAMETER);
        if (spn != null && StringUtils.isNotBlank(spn.toString())) {
            // Surrounding whitespace is dropped, e.g. " HTTP/host.example.com " becomes
            // "HTTP/host.example.com".
            return spn.toString().trim();
        }
        try {
            return "HTTP@" + method.getURI().getHost();
        } catch (URIException e) {
            // The URI could not be read, so the message names the path instead.
            throw new AuthenticationException("No service principal name for " + method.getPath(), e);
        }
    }

    private static LoginContext login(final String username, final String password) throws LoginException {
        // Supplies the login module's prompts from the given strings; a null password becomes an
        // empty array so toCharArray is never called on null.
        CallbackHandler handler = new CallbackHandler() {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(username);
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(
                                password == null ? new char[0] : password.toCharArray());
                    } else {
                        // Any other prompt aborts the login with this exception.
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };
        // The configuration object is passed directly; the new empty Subject receives the Kerberos
        // credentials when login succeeds.
        LoginContext loginContext = new LoginContext(LOGIN_ENTRY, new Subject(), handler,
                new ClientLoginConfiguration());
        loginContext.login();
        return loginContext;
    }

    /**
     * Creates the initial SPNEGO token for the SPN with the Kerberos credentials of the subject
     * it runs as.
     */
    private static final class TokenAction implements PrivilegedExceptionAction<byte[]> {

        private final String spn;

        private TokenAction(String spn) {
            this.spn = spn;
        }

        /**
         * Runs inside Subject.doAs, so the default initiator credentials are those of the
         * logged-in subject.
         */
        public byte[] run() throws GSSException {
            GSSManager manager = GSSManager.getInstance();
            // HTTP/host[@REALM] is a Kerberos principal name, service@host a host based name
            Oid nameType = spn.indexOf('/') >= 0 ? new Oid(KRB5_PRINCIPAL_NAME_OID) : GSSName.NT_HOSTBASED_SERVICE;
            GSSName serverName = manager.createName(spn, nameType);
            // A null credential argument selects the default initiator credentials.
            GSSContext context = manager.createContext(serverName, new Oid(SPNEGO_OID), null,
                    GSSContext.DEFAULT_LIFETIME);
            try {
                // Credentials are not delegated, so the service receives no copy of the user's
                // ticket.
                context.requestCredDeleg(false);
                // A single call with empty input yields the first token; no server reply token is
                // ever fed back, so the exchange has just this one leg.
                byte[] token = context.initSecContext(new byte[0], 0, 0);
                // A null result means there was no token to send; it is raised as a defective
                // token so authenticate marks FAILED.
                if (token == null) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }
                return token;
            } finally {
                // The context is disposed on both paths; only the token bytes leave this method.
                context.dispose();
            }
        }
    }

    /**
     * JAAS configuration of the Kerberos login with a username and password: no ticket cache,
     * no keytab, the krb5 configuration read again on each login.
     */
    private static final class ClientLoginConfiguration extends Configuration {

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            // A new map on each call; one REQUIRED Krb5LoginModule entry is returned for any
            // requested name.
            Map<String, String> options = new HashMap<String, String>();
            // Together with useKeyTab the login relies only on the password from the callback
            // handler.
            options.put("useTicketCache", "false");
            options.put("useKeyTab", "false");
            // The long-term key is not kept in the subject.
            options.put("storeKey", "false");
            options.put("isInitiator", "true");
            // Kerberos configuration is read again on each login.
            options.put("refreshKrb5Config", "true");
            return new AppConfigurationEntry[] { new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
        }
    }

}
