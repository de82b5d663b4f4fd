// Stand-in for the workflow server's key store helper: a certificate's fingerprint.
package ch.dunes.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class KeyStoreManager {

	/**
	 * The digest ("MD5", "SHA-1", ...) of the encoded certificate, as upper-case hex bytes joined
	 * by colons, e.g. "3F:A0:...".
	 */
	public static String getCertFingerPrint(String algorithm, Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		StringBuilder fingerprint = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(cert.getEncoded())) {
			if (fingerprint.length() > 0) {
				fingerprint.append(':');
			}
			fingerprint.append(String.format("%02X", b));
		}
		return fingerprint.toString();
	}
}
