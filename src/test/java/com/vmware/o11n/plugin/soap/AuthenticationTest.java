/*
 * Runs each HTTP authentication scheme against a stub SOAP service guarded by the matching
 * server-side authenticator, through one helper that checks a good password, a wrong one for
 * download and for invocation, and a per-user host. An unprotected service, started once for the
 * class, supplies WSDLs when only the invocation against a protected endpoint is under test. The
 * Kerberos test first starts a test KDC. Two more tests check that Basic credentials are not given
 * to a Digest challenge and that a forward proxy sees both the WSDL GET and the SOAP POST.
 */
package com.vmware.o11n.plugin.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.vmware.o11n.plugin.soap.auth.Authentication;
import com.vmware.o11n.plugin.soap.auth.HTTPBasicAuthentication;
import com.vmware.o11n.plugin.soap.auth.HTTPDigestAuthentication;
import com.vmware.o11n.plugin.soap.auth.KerberosAuthentication;
import com.vmware.o11n.plugin.soap.auth.NTLMAuthentication;
import com.vmware.o11n.plugin.soap.httpclient.AuthTestSupport;

import java.io.IOException;
import java.util.function.BiFunction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubhost.DigestAuthenticator;
import stubhost.ForwardProxy;
import stubhost.NTLMServerAuthenticator;
import stubhost.NegotiateServerAuthenticator;
import stubhost.StubSOAPService;

/**
 * WSDL download and invocation with each authentication scheme, per user or
 * shared, and through a proxy.
 */
public class AuthenticationTest {

    private static final String SHARED = Authentication.SESSION_SHARED;
    private static final String PER_USER = Authentication.SESSION_PER_USER;

    /**
     * Its WSDL lets a host be added even with wrong credentials, so an invocation alone can be
     * aimed at a protected endpoint.
     */
    private static StubSOAPService open;

    @BeforeClass
    public static void start() {
        open = StubSOAPService.start(null, null);
    }

    @AfterClass
    public static void stop() {
        open.stop();
    }

    private static SOAPHost newHost(String wsdlUri, Authentication auth) {
        SOAPHost host = SOAPInvocationTest.newHost(wsdlUri, null);
        host.setAuthentication(auth);
        return host;
    }

    /**
     * Asks for order A1, which the stub answers as SHIPPED:A1.
     */
    private static Object status(SOAPHost host) throws SOAPException {
        SOAPRequest request = host.getOperation("getStatus").createSOAPRequest();
        request.setInParameter("orderId", "A1");
        return host.getOperation("getStatus").invoke(request).getOutParameter("status");
    }

    /**
     * With the right password the WSDL and its schema download and the call answers; a wrong one
     * fails both; a per user session host downloads and calls with the plug-in user's credentials.
     */
    private static void check(Authenticator authenticator, String user, String password,
            BiFunction<String, String, Authentication> auth) throws Exception {
        StubSOAPService service = StubSOAPService.start(null, authenticator);
        try {
            // The factory's user and password are the plug-in user's; nanoTime keeps each
            // factory's name distinct.
            SOAPPluginFactory plugin = new SOAPPluginFactory("auth-" + System.nanoTime(), user, password);
            assertEquals("SHIPPED:A1", status(plugin.addHost(newHost(service.getWsdlUrl(), auth.apply(SHARED, password)))));
            try {
                // A wrong password must already stop the WSDL download, with an IOException
                // mentioning 401.
                plugin.addHost(newHost(service.getWsdlUrl(), auth.apply(SHARED, "wrong")));
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
            // Added from the open service so that only the invocation meets the protected
            // endpoint.
            SOAPHost wrong = plugin.addHost(newHost(open.getWsdlUrl(), auth.apply(SHARED, "wrong")));
            wrong.setPreferredEndpointURL(service.getEndpointUrl());
            try {
                status(wrong);
                fail();
            } catch (SOAPException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
            // The host's own password is wrong, yet the call succeeds because per-user hosts
            // authenticate with the plug-in user's credentials.
            SOAPHost perUser = plugin.addHost(newHost(service.getWsdlUrl(), auth.apply(PER_USER, "wrong")));
            assertEquals("SHIPPED:A1", status(perUser));
        } finally {
            service.stop();
        }
    }

    @Test
    public void basic() throws Exception {
        check(new BasicAuthenticator("soap") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "bob".equals(user) && "pw-1".equals(password);
            }
        }, "bob", "pw-1", (mode, password) -> new HTTPBasicAuthentication(mode, "bob", password));
    }

    @Test
    public void digest() throws Exception {
        check(new DigestAuthenticator("soap", "bob", "pw-1"), "bob", "pw-1",
                (mode, password) -> new HTTPDigestAuthentication(mode, "bob", password));
    }

    @Test
    public void ntlm() throws Exception {
        // DOM and WS are passed to the client as domain and workstation, the same domain the
        // server expects.
        check(new NTLMServerAuthenticator("bob", "pw-1", "DOM"), "bob", "pw-1",
                (mode, password) -> new NTLMAuthentication(mode, "bob", password, "DOM", "WS"));
    }

    @Test
    public void kerberos() throws Exception {
        // Starts a test KDC and returns the keytab path for the service principal the server
        // authenticator uses.
        String keytab = AuthTestSupport.startKdc().getPath();
        check(new NegotiateServerAuthenticator(AuthTestSupport.SERVICE_PRINCIPAL, keytab), AuthTestSupport.KRB_USER,
                AuthTestSupport.KRB_PASSWORD, (mode, password) -> new KerberosAuthentication(mode,
                        AuthTestSupport.KRB_USER, password, AuthTestSupport.SPN));
    }

    @Test
    public void basicCredentialsAreNotGivenToADigestChallenge() throws Exception {
        StubSOAPService service = StubSOAPService.start(null, new DigestAuthenticator("soap", "bob", "pw-1"));
        try {
            SOAPPluginFactory plugin = new SOAPPluginFactory("digest-" + System.nanoTime(), "bob", "pw-1");
            try {
                // Basic credentials must not answer a Digest challenge, so the download fails with
                // 401 although user and password are right.
                plugin.addHost(newHost(service.getWsdlUrl(), new HTTPBasicAuthentication(SHARED, "bob", "pw-1")));
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
            // WSDL from the open service, so the Digest endpoint is met only by the invocation.
            SOAPHost host = plugin.addHost(newHost(open.getWsdlUrl(), new HTTPBasicAuthentication(SHARED, "bob", "pw-1")));
            host.setPreferredEndpointURL(service.getEndpointUrl());
            try {
                status(host);
                fail();
            } catch (SOAPException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
        } finally {
            service.stop();
        }
    }

    @Test
    public void proxySeesDownloadAndInvocation() throws Exception {
        ForwardProxy proxy = new ForwardProxy().start();
        try {
            SOAPHost host = newHost(open.getWsdlUrl(), Authentication.NONE);
            host.setProxyHost("127.0.0.1");
            host.setProxyPort(proxy.getPort());
            // The host returned by addHost is the one used for the call.
            host = new SOAPPluginFactory("proxy-" + System.nanoTime(), "u", "p").addHost(host);
            assertEquals("SHIPPED:A1", status(host));
            // The WSDL GET is the first request and uses the absolute URL, as requests to a
            // forward proxy do.
            assertEquals("GET " + open.getWsdlUrl() + " HTTP/1.1", proxy.getRequests().get(0));
            // The SOAP POST may appear anywhere later in the list.
            assertTrue(proxy.getRequests().toString(), proxy.getRequests().contains("POST " + open.getEndpointUrl() + " HTTP/1.1"));
        } finally {
            proxy.stop();
        }
    }
}
