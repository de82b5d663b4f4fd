package com.vmware.o11n.plugin.soap.httpclient;

import com.vmware.o11n.plugin.sdk.ssl.PluginHostnameVerifier;
import com.vmware.o11n.plugin.soap.SOAPHost;
import com.vmware.o11n.plugin.soap.auth.Authentication;
import com.vmware.o11n.plugin.soap.auth.HTTPBasicAuthentication;
import com.vmware.o11n.plugin.soap.auth.KerberosAuthentication;
import com.vmware.o11n.plugin.soap.auth.NTLMAuthentication;
import com.vmware.o11n.plugin.soap.auth.NoneAuthentication;
import com.vmware.o11n.plugin.soap.httpclient.negotiate.SPNegoScheme;
import com.vmware.o11n.plugin.soap.httpclient.ntlm.NTLMScheme2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to handle apache httpclient.
 *
 */
public final class HttpClientHelper {

    /**
     * Host timeouts are given in seconds and multiplied by this factor, e.g. a 30 second timeout
     * becomes 30000 ms.
     */
    private static final Logger log = LoggerFactory.getLogger(HttpClientHelper.class);

    private static final int TO_MILLISECONDS = 1000;

    /**
     * This cap applies only to the connection manager built in createMultiThreadedHttpClient. Each
     * call builds its own manager, so the limit is per client, not global.
     */
    private static final int MAX_CONNECTIONS_PER_HOST = 50;

    static {
        // use vRO ssl module for verifying host names
        HttpsURLConnection.setDefaultHostnameVerifier(new PluginHostnameVerifier());

        // register NTLM & Spnego auth scheme
        AuthPolicy.registerAuthScheme(AuthPolicy.NTLM,
                NTLMScheme2.class);

        // The static block runs once per class load, so the schemes are registered before any
        // client is built. It also replaces the JVM-wide default hostname verifier for
        // HttpsURLConnection. "Negotiate" must match the name put in the priority list below and
        // the type compared in the credentials provider.
        AuthPolicy.registerAuthScheme("Negotiate",
                SPNegoScheme.class);

    }

    private HttpClientHelper() {
        // nothing to do
    }

    /**
     * Creates an {@code HttpClient} instance with the plug-in specific
     * settings (timeout settings, auth settings).
     *
     * @param host
     *            the SOAP host to create the HTTP client for
     * @return the HTTP client object
     */
    public static HttpClient createHttpClient(SOAPHost host) {
        HttpClient client = new HttpClient();

        // A null or empty WSDL URI leaves the client's own default host configuration untouched.
        if (StringUtils.isNotEmpty(host.getWsdlUri())) {
            setDefaultHostConfiguration(client, host.getWsdlUri());
        }

        // connection timeout: the wait for a connection and the socket's connect
        client.getParams().setConnectionManagerTimeout(
                (long) host.getConnectionTimeout() * TO_MILLISECONDS);
        client.getHttpConnectionManager().getParams().setConnectionTimeout(
                host.getConnectionTimeout() * TO_MILLISECONDS);
        // read timeout
        client.getParams().setSoTimeout(
                host.getRequestTimeout() * TO_MILLISECONDS);

        // This must run after setDefaultHostConfiguration, because it changes the host
        // configuration installed there. Running it first would let the replacement drop the
        // proxy.
        initProxySettings(client, host);

        Authentication auth = host.getAuthentication();
        // only set the credentials if they are really there
        if (!(auth instanceof NoneAuthentication)) {
            // put all the HttpClient auth stuff to the params
            client.getParams().setParameter(
                    CredentialsProvider.PROVIDER,
                    createHttpClientCredentialsProvider(auth));

            // use the compatibility cookie policy
            client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        }
        // Kerberos supports no preemptive auth,
        // before sending the header AuthorizationScheme.Negotiate needs to be
        // calculated
        if (auth instanceof KerberosAuthentication) {
            // The SPN is passed to the Negotiate scheme through a plain client parameter under
            // this key.
            KerberosAuthentication krbAuth = (KerberosAuthentication) auth;
            client.getParams().setParameter(
                    "http.authentication.spnego.spn",
                    krbAuth.getSPN());
            // Only "Negotiate" is listed, so Kerberos hosts do not fall back to other schemes
            // offered in the same challenge.
            List<String> authPrefs = new ArrayList<String>(2);
            authPrefs.add("Negotiate");
            client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY,
                    authPrefs);
        } else if (auth instanceof HTTPBasicAuthentication) {
            // basic auth is sent preemptively
            client.getParams().setAuthenticationPreemptive(true);

        }

        return client;
    }

    /**
     * A malformed URI is only logged, and the client keeps its previous host configuration. The
     * false flag tells the URI class the string is not yet escaped.
     */
    private static void setDefaultHostConfiguration(
            HttpClient client, String uri) {
        try {
            HostConfiguration hostConfiguration = new HostConfiguration();
            hostConfiguration.setHost(new URI(uri, false));
            client.setHostConfiguration(hostConfiguration);
        } catch (URIException e) {
            log.warn("Unable to set default host configuration for uri: {}",
                    uri);
        }
    }

    /**
     * A blank proxy host means a direct connection, and the proxy port is then ignored.
     */
    private static void initProxySettings(HttpClient client, SOAPHost host) {
        if (StringUtils.isNotBlank(host.getProxyHost())) {
            client.getHostConfiguration().setProxy(
                    host.getProxyHost(), host.getProxyPort());
        }
    }

    /**
     * Creates an {@code HttpClient} instance with the plug-in specific
     * settings (timeout settings, auth settings) using MultiThreadedHttpConnectionManager.
     *
     * @param host
     *            the SOAP host to create the HTTP client for
     * @return the HTTP client object
     */
    public static HttpClient createMultiThreadedHttpClient(SOAPHost host) {
        // The settings from createHttpClient are kept, and only the connection manager is swapped.
        // Its own connect and socket timeouts use the same second-to-millisecond conversion.
        HttpClient client = createHttpClient(host);
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);
        connectionManager.getParams().setConnectionTimeout(
                host.getConnectionTimeout() * TO_MILLISECONDS);
        connectionManager.getParams().setSoTimeout(
                host.getRequestTimeout() * TO_MILLISECONDS);
        client.setHttpConnectionManager(connectionManager);
        return client;
    }

    // this method is only called when auth is a concrete subclass of
    // com.vmware.o11n.plugin.soap.auth.Authentication
    private static CredentialsProvider createHttpClientCredentialsProvider(
            final Authentication auth) {
        // The provider is built once per client. It hands out credentials at most once, so a
        // second challenge, such as a rejected password, fails instead of retrying forever.
        return new CredentialsProvider() {
            // credentials are handed out only once
            private boolean tryWithHostAuth = true;

            @Override
            public Credentials getCredentials(AuthScheme authscheme,
                    String host, int port, boolean proxy)
                    throws CredentialsNotAvailableException {
                if (!tryWithHostAuth) {
                    throw new CredentialsNotAvailableException(
                            "Invalid credentials using " + auth.toString());
                }

                // The comparison ignores case, e.g. type "ntlm" matches scheme "NTLM". A mismatch
                // throws before the single try is used up.
                if (!auth.getType().equalsIgnoreCase(
                        authscheme.getSchemeName())) {
                    throw new CredentialsNotAvailableException(
                            String.format(
                                    "Invalid authentication type provided: %s, expected: %s",
                                    auth.getType().toUpperCase(),
                                    authscheme.getSchemeName().toUpperCase()));
                }
                // disable secondary tries
                tryWithHostAuth = false;
                Credentials c = null;
                if (auth instanceof HTTPBasicAuthentication) {
                    HTTPBasicAuthentication basic = (HTTPBasicAuthentication) auth;
                    c = new UsernamePasswordCredentials(
                            basic.getUsername(), basic.getPassword());
                } else if (auth instanceof NTLMAuthentication) {
                    NTLMAuthentication ntlm = (NTLMAuthentication) auth;
                    c = new NTCredentials(ntlm.getUsername(),
                            ntlm.getPassword(), ntlm.getWorkstation(),
                            ntlm.getDomain());
                } else if (auth instanceof KerberosAuthentication) {
                    KerberosAuthentication krb = (KerberosAuthentication) auth;
                    // provide the TGT using user credentials
                    c = new UsernamePasswordCredentials(
                            krb.getUsername(), krb.getPassword());
                }
                // This is reached only for an Authentication subclass other than Basic, NTLM or
                // Kerberos.
                if (c == null) {
                    throw new CredentialsNotAvailableException(
                            "Invalid credentials using " + auth.toString());
                }
                return c;
            }

        };

    }

    /**
     * Authentication is switched on only when createHttpClient installed a provider, that is, when
     * auth is not NoneAuthentication.
     */
    private static HttpMethod createGetMethod(HttpClient client, String uri) {
        log.debug("Create GetMethod for uri " + uri);
        HttpMethod get = new GetMethod(uri);

        // enable authentication if a credentials provider is set on the
        // client
        if (client.getParams().getParameter(
                CredentialsProvider.PROVIDER) != null) {
            get.setDoAuthentication(true);
        }

        return get;
    }

    /**
     * Get the content from an URI as InputStream and
     * close HTTP connection as soon as stream has been
     * closed.
     *
     * @param client
     * client object to use for connecting to server
     * @param uri
     * uri to get the content from
     * @return the content
     * @throws IOException
     * in case of failures on socket or application layer
     */
    public static InputStream getContentAsInputStream(HttpClient client,
            String uri) throws IOException {
        // On status 200 the caller owns the returned stream and must close it to free the
        // connection. Any other status, redirects included, releases the connection at once and
        // throws with the status line.
        HttpMethod get = createGetMethod(client, uri);
        int status = client.executeMethod(get);
        if (status == HttpStatus.SC_OK) {
            return get.getResponseBodyAsStream();
        }
        get.releaseConnection();
        throw new IOException("Error accessing '" + uri + "': "
                + get.getStatusLine().toString());
    }

    /**
     * That method first checks if the wsdl url is existing and than tries to download the document
     * to host side.
     *
     * @throws IOException
     *             if the url is not existing
     */
    public static void downloadWsdlToHost(SOAPHost host) throws IOException {

        // Each call builds a fresh single-connection client. IOUtils.toString(InputStream) decodes
        // with the platform default charset.
        HttpClient client = createHttpClient(host);
        InputStream is = getContentAsInputStream(client, host.getWsdlUri());
        if (is != null) {
            try {
                host.setWsdlFileContent(IOUtils.toString(is));
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    }
}
