package com.vmware.o11n.plugin.sdk.ssl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Accepts a host when one of the server certificate's names is the host: its DNS and IP subject
 * alternative names, or its common name when it has none. A "*." name matches one leading label.
 */
public class PluginHostnameVerifier implements HostnameVerifier {
	private static final int DNS_NAME = 2;
	private static final int IP_ADDRESS = 7;

	@Override
	public boolean verify(String hostName, SSLSession session) {
		String host = stripBrackets(hostName);
		try {
			Certificate[] certs = session.getPeerCertificates();
			if (certs.length > 0 && certs[0] instanceof X509Certificate) {
				for (String name : getNames((X509Certificate) certs[0])) {
					if (matches(host, name)) {
						return true;
					}
				}
			}
		} catch (SSLPeerUnverifiedException | CertificateParsingException e) {
			// no certificate to check the host against
		}
		return false;
	}

	private List<String> getNames(X509Certificate cert) throws CertificateParsingException {
		List<String> names = new ArrayList<String>();
		Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
		if (altNames != null) {
			for (List<?> altName : altNames) {
				int type = (Integer) altName.get(0);
				if (type == DNS_NAME || type == IP_ADDRESS) {
					names.add((String) altName.get(1));
				}
			}
		}
		if (names.isEmpty()) {
			names.add(new X500PrincipalHelper(cert.getSubjectX500Principal()).getCN());
		}
		return names;
	}

	private static boolean matches(String host, String name) {
		InetAddressValidator ipValidator = InetAddressValidator.getInstance();
		if (ipValidator.isValid(host)) {
			return ipValidator.isValid(name) && toAddress(host).equals(toAddress(name));
		}
		if (name.startsWith("*.")) {
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
		}
		return host.equalsIgnoreCase(name);
	}

	// Only called on IP literals, so there is no name lookup.
	private static InetAddress toAddress(String ip) {
		try {
			return InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(ip, e);
		}
	}

	private static String stripBrackets(String host) {
		return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
	}
}
