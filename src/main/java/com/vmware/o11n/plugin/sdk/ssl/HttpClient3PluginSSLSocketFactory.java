/*
 * Gives commons-httpclient TLS sockets from one shared PluginSSLSocketFactory, and each
 * createSocket variant hands its socket to verifyHostname before returning it. verifyHostname runs
 * the handshake and the host-name check, so a caller only ever gets a socket that passed both, and
 * a failing one is closed first. registerHttpsProtocol installs a new instance as the "https"
 * protocol with default port 443.
 */
package com.vmware.o11n.plugin.sdk.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The "https" socket factory of commons-httpclient: sockets of PluginSSLSocketFactory (trust by
 * AllKeystoresTrustManager), whose handshake is done at once and whose host name is checked by
 * PluginHostnameVerifier.
 */
public class HttpClient3PluginSSLSocketFactory implements SecureProtocolSocketFactory {
	private static final int HTTPS_PORT = 443;

	private final SSLSocketFactory factory = new PluginSSLSocketFactory();
	private final HostnameVerifier hostnameVerifier = new PluginHostnameVerifier();

	public static void registerHttpsProtocol() {
		// The cast picks the Protocol constructor that takes a ProtocolSocketFactory. Registering
		// replaces any earlier "https" protocol for the whole process.
		Protocol.registerProtocol("https", new Protocol("https", (ProtocolSocketFactory) new HttpClient3PluginSSLSocketFactory(), HTTPS_PORT));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return verifyHostname(factory.createSocket(host, port), host);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return verifyHostname(factory.createSocket(host, port, localAddress, localPort), host);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// Null params count as no connect timeout, just like a timeout of 0.
		int timeout = params != null ? params.getConnectionTimeout() : 0;
		if (timeout == 0) {
			// With no timeout the factory connects at once, so the plain path is used and the read
			// timeout from params is not applied.
			return createSocket(host, port, localAddress, localPort);
		}
		// The socket is created unconnected so that connect below can take the timeout, for
		// example 5000 ms from the params.
		Socket socket = factory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		// params is not null here, because a non-zero timeout can only come from params.
		socket.setSoTimeout(params.getSoTimeout());
		return verifyHostname(socket, host);
	}

	// over a tunnel that a proxy opened with CONNECT
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return verifyHostname(factory.createSocket(socket, host, port, autoClose), host);
	}

	private Socket verifyHostname(Socket socket, String host) throws IOException {
		// Every socket that reaches here comes from the SSLSocketFactory field.
		SSLSocket sslSocket = (SSLSocket) socket;
		try {
			// The handshake runs now, so an untrusted certificate fails while the socket is being
			// created, not on the first request.
			sslSocket.startHandshake();
			if (!hostnameVerifier.verify(host, sslSocket.getSession())) {
				// A host-name mismatch becomes an IOException, so the catch below closes the
				// socket for it as well.
				throw new SSLPeerUnverifiedException("The certificate of the server does not match the host name " + host);
			}
		} catch (IOException e) {
			// The socket is closed before rethrowing, so no half-open connection is left behind.
			sslSocket.close();
			throw e;
		}
		return sslSocket;
	}

	// connections are pooled by protocol, and protocols are equal when their factories are
	public boolean equals(Object obj) {
		// All instances are equal, so every Protocol built with this factory compares equal for
		// connection pooling.
		return obj != null && obj.getClass() == getClass();
	}

	public int hashCode() {
		return getClass().hashCode();
	}
}
