/*
 * An SSLSocketFactory that routes trust decisions through AllKeystoresTrustManager and limits
 * every socket it makes to TLSv1, TLSv1.1 and TLSv1.2. It wraps a delegate factory taken either
 * from its own SSLContext or from one the caller supplies. Each createSocket overload delegates
 * and then passes the result through setEnabledProtocols. getConnection opens a URL and, for
 * HTTPS, installs a fresh factory and a PluginHostnameVerifier before any connection is made.
 */
package com.vmware.o11n.plugin.sdk.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginSSLSocketFactory extends SSLSocketFactory {

    private static final String[] SUPPORTED_PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2"};
	private static final Logger log = LoggerFactory.getLogger(PluginSSLSocketFactory.class);
	/**
	 * Both helpers are static, so every factory and context shares these single instances.
	 */
	private static final PluginHostnameVerifier hostnameVerifier = new PluginHostnameVerifier();
	private static final AllKeystoresTrustManager trustManager = new AllKeystoresTrustManager();
	private final SSLSocketFactory factory;

	public PluginSSLSocketFactory() {
		try {
			// Checked exceptions from getSSLContext are rethrown unchecked, which lets getDefault
			// call this constructor without declaring them.
			this.factory = getSSLContext().getSocketFactory();
		} catch (Exception e) {
			log.error("Error creating the SSL socket factory! - " + e.getMessage(), e);
			throw new RuntimeException("Error creating the SSL socket factory! - " + e.getMessage(), e);
		}
	}

	public PluginSSLSocketFactory(SSLContext sslContext)
	{
		try
		{
			this.factory = sslContext.getSocketFactory();
		}
		catch (Exception e)
		{
			log.error("Error creating the SSL socket factory!", e);
			throw new RuntimeException("Error creating the SSL socket factory!", e);
		}
	}

	public static SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException {
		// The SSL protocol name only chooses the context. The versions actually enabled are
		// narrowed per socket in setEnabledProtocols.
		SSLContext sslContext = SSLContext.getInstance("SSL");
		TrustManager[] tm = new TrustManager[1];
		tm[0] = trustManager;
		// With no key managers, no client certificate is offered. A null random source lets the
		// platform use its default.
		sslContext.init(null, tm, null);

		return sslContext;
	}

	public static URLConnection getConnection(final String serverUrl) throws IOException {
		URL url = new URL(serverUrl);
		// openConnection does not connect yet, so the factory and verifier set below apply to the
		// handshake.
		URLConnection connection = url.openConnection();

		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection)connection).setSSLSocketFactory(getDefault());
			((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
		}

		return connection;
	}

	/**
	 * This static method hides SSLSocketFactory.getDefault and returns a new instance with its own
	 * context on every call, not the JVM-wide default factory.
	 */
	public static SSLSocketFactory getDefault()
	  {
	    return new PluginSSLSocketFactory();
	  }

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		Socket socket = this.factory.createSocket(s, host, port, autoClose);
		return setEnabledProtocols(socket);
	}

	public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
		Socket socket = this.factory.createSocket(host, port, localAddress, localPort);
		return setEnabledProtocols(socket);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket socket = this.factory.createSocket(host, port);
		return setEnabledProtocols(socket);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		Socket socket = this.factory.createSocket(host, port, localHost, localPort);
		return setEnabledProtocols(socket);
	}

	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = this.factory.createSocket(host, port);
		return setEnabledProtocols(socket);
	}

	/**
	 * The socket returned here is unconnected, so its protocol limit is already in place before
	 * connect.
	 */
	public Socket createSocket() throws IOException {
		Socket socket = this.factory.createSocket();
		return setEnabledProtocols(socket);
	}

	Socket setEnabledProtocols(Socket socket)
	{
		// Factories from an SSLContext return SSLSocket instances, so the cast holds.
		// setEnabledProtocols throws IllegalArgumentException for any listed protocol the JVM does
		// not support.
		SSLSocket sslSocket = (SSLSocket)socket;
		sslSocket.setEnabledProtocols(SUPPORTED_PROTOCOLS);
		return sslSocket;
	}

	/**
	 * Cipher suites are passed through from the delegate unchanged, and only the protocol versions
	 * are restricted.
	 */
	public String[] getDefaultCipherSuites() {
		return this.factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return this.factory.getSupportedCipherSuites();
	}
}
