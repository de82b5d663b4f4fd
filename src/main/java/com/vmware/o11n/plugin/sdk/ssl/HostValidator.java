/*
 * Inspects and imports the TLS certificates of a host given by URL. The constructor rejects URLs
 * that Commons UrlValidator refuses (local hosts are allowed), and useProxy optionally sets an
 * HTTP proxy that both later calls use. getCertificateInfo connects through SSLConnectionVerifier
 * and returns the peer certificates as text along with trust and host-name flags.
 * installCertificates connects, adds the first peer certificate to the JSSECACertsCache key store,
 * writes the store to disk and refreshes the cache.
 */
package com.vmware.o11n.plugin.sdk.ssl;

import ch.dunes.util.VSOPathConstants;

import com.vmware.o11n.security.JSSECACertsCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.commons.validator.routines.UrlValidator;

public class HostValidator implements Serializable {
	/**
	 * These three constants are the keys getCertificateInfo uses in its result table.
	 */
	public static final String HOST_NAME_VERIFIED = "hostNameVerified";
	public static final String CERTIFICATES_TRUSTED = "certificatesTrusted";
	public static final String CERTIFICATES_AS_STRING = "certificatesAsString";
	private static final long serialVersionUID = -3749965845274549504L;

	private final String url;
	private ProxyConfiguration proxyCfg;

	public HostValidator(final String url) {
		try {
			UrlValidator urlValidator = new UrlValidator(UrlValidator.ALLOW_LOCAL_URLS);

			if (!urlValidator.isValid(url)) {
				throw new IllegalArgumentException("The URL is not valid!");
			}
		} catch (Exception e) {
			// The IllegalArgumentException thrown just above is also caught here and wrapped
			// again, so callers always see this message, with the specific reason as the cause.
			throw new IllegalArgumentException("URL validation error", e);
		}

		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Hashtable<String, Object> getCertificateInfo() throws Exception {
		Hashtable<String, Object> result = null;

		// A non-https URL returns null. An https URL with no peer certificates returns an empty
		// table.
		if (url.startsWith("https://")) {
			result = new Hashtable<String, Object>(5);

			Proxy proxy = null;
			if (proxyCfg != null) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyCfg.getHost(), proxyCfg.getPort()));
			}

			SSLConnectionVerifier connectionVerifier = new SSLConnectionVerifier(url, proxy);
			connectionVerifier.connect(true);
			X509Certificate[] peerCertificates = connectionVerifier.connect(true);

			if (peerCertificates != null && peerCertificates.length > 0) {
				String certsAsString = getCertificateValues(peerCertificates);

				result.put(CERTIFICATES_AS_STRING, certsAsString);
				result.put(CERTIFICATES_TRUSTED, connectionVerifier.isCertsTrusted() ? Boolean.TRUE : Boolean.FALSE);
				result.put(HOST_NAME_VERIFIED, connectionVerifier.isHostVerified() ? Boolean.TRUE : Boolean.FALSE);

				if(!connectionVerifier.isHostVerified()){
					result.put("hostName", connectionVerifier.getHostName());
					// The first line of certsAsString reads "Common Name (6 characters min) :
					// <CN>" for the leaf certificate. Splitting it at the first ':' and trimming
					// yields the CN; for example, "Common Name (6 characters min) : myhost" gives
					// "myhost".
					StringTokenizer token = new StringTokenizer(certsAsString,System.getProperty("line.separator"));
					String certHostName = token.nextToken();
					certHostName = (certHostName != null && certHostName.indexOf(':') > 0) ? certHostName.substring(certHostName.indexOf(':') + 1, certHostName.length()).trim() : certHostName;
					result.put("certHostName", certHostName);
				}
			}
		}

		return result;
	}

	public void installCertificates() throws Exception {
		Proxy proxy = null;
		if (proxyCfg != null) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyCfg.getHost(), proxyCfg.getPort()));
		}

		SSLConnectionVerifier connectionVerifier = new SSLConnectionVerifier(url, proxy);
		X509Certificate[] certs = connectionVerifier.connect(false);
		if (certs != null && certs.length > 0) {
			writeCertificateToKeyStore(certs[0]);
			JSSECACertsCache.getInstance().refreshCache();
		}
	}

	/**
	 * A certificate already present under any alias is left alone, and nothing is written in that
	 * case.
	 */
	private void writeCertificateToKeyStore(final Certificate cert) throws Exception {
		KeyStore keyStore = JSSECACertsCache.getInstance().getKeyStore();

		if (keyStore.getCertificateAlias(cert) == null) {
			String rootAlias = "ssl:_imported_";
			int counter = 1;
			String alias = rootAlias + counter;

			// Numbered aliases are probed until one is found with no entry, so existing imported
			// entries are never overwritten.
			while (keyStore.getCertificate(alias) != null) {
			  alias = rootAlias + counter;
			  ++counter;
			}

			keyStore.setCertificateEntry(alias, cert);
			// The store obtained from the cache is changed in place and then written out in full.
			saveKeyStore(keyStore);
		}
	}

	private void saveKeyStore(KeyStore keyStore) throws Exception {
		// The configured-file check matches CACertsCache's, but the fallback here is the JRE
		// jssecacerts file rather than cacerts.
		File keyStoreFile = new File(VSOPathConstants.getKeystoreFile());
		if (!keyStoreFile.exists())
			keyStoreFile = new File(System.getProperty("java.home") + "/lib/security/jssecacerts");


		char[] keyStorePassword = "dunesdunes".toCharArray();
		FileOutputStream keyStoreOutputStream = null;

		try {
			// The false flag truncates the file, so its previous content is replaced by the whole
			// store.
			keyStoreOutputStream = new FileOutputStream(keyStoreFile, false);
			keyStore.store(keyStoreOutputStream, keyStorePassword);
			keyStoreOutputStream.flush();
		} finally {
			if (keyStoreOutputStream != null)
				try {
					keyStoreOutputStream.close();
				} catch (Exception e) {}
		}
	}

	/**
	 * Each certificate becomes "label : value" lines followed by a separator line. An empty array
	 * yields null rather than an empty string.
	 */
	private String getCertificateValues(final X509Certificate[] certs) throws Exception {
		StringBuilder builder = new StringBuilder();

		for (X509Certificate certificate : certs) {
			String[] values = CertificateAttributeViewHelper.getInformationValues(certificate);
			String[] keys = CertificateAttributeViewHelper.getInformationKeys();

			for (int i = 0; i < values.length; i++) {
				builder.append(keys[i] + " : " + values[i] + "\n");
			}

			builder.append("----------#----------\n");
		}

		return (builder.length() > 0) ? builder.toString() : null;
	}

	public void useProxy(ProxyConfiguration proxyCfg) {
		this.proxyCfg = proxyCfg;
	}

	/**
	 * Builds the configuration that useProxy expects. Both later connection calls wrap it in an
	 * HTTP-type Proxy.
	 */
	public static ProxyConfiguration createProxy(String host, int port) {
		ProxyConfiguration proxyCfg = new ProxyConfiguration();
		proxyCfg.setHost(host);
		proxyCfg.setPort(port);
		return proxyCfg;
	}
}
