package com.vmware.o11n.plugin.sdk.ssl;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Connects to an HTTPS URL, directly or through an HTTP proxy, to read the server's certificate
 * chain even when it is not trusted. No request is sent.
 */
public class SSLConnectionVerifier {
	private static final int TIMEOUT_MS = 30000;

	private final URL url;
	private final Proxy proxy;
	private boolean certsTrusted;
	private boolean hostVerified;

	public SSLConnectionVerifier(final String url, final Proxy proxy) throws MalformedURLException {
		this.url = new URL(url);
		this.proxy = proxy;
	}

	/**
	 * Returns the server's certificate chain. With verify, also checks it against the trusted key
	 * stores (AllKeystoresTrustManager) and the host name against it (PluginHostnameVerifier).
	 */
	public X509Certificate[] connect(final boolean verify) throws Exception {
		final X509Certificate[][] chain = new X509Certificate[1][];
		certsTrusted = false;
		hostVerified = false;

		// a new context each time, so that no resumed session skips the trust manager
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certs, String authType) {}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
				chain[0] = certs;
				if (verify) {
					try {
						new AllKeystoresTrustManager().checkServerTrusted(certs, authType);
						certsTrusted = true;
					} catch (CertificateException e) {
						certsTrusted = false;
					}
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);

		HttpsURLConnection connection = (HttpsURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			connection.connect();
			if (verify) {
				hostVerified = new PluginHostnameVerifier().verify(getHostName(), connection.getSSLSession().get());
			}
		} finally {
			connection.disconnect();
		}

		return chain[0];
	}

	public boolean isCertsTrusted() {
		return certsTrusted;
	}

	public boolean isHostVerified() {
		return hostVerified;
	}

	public String getHostName() {
		return url.getHost();
	}
}
