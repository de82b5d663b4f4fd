/*
 * Decides whether a server's certificate chain is trusted by checking two key stores in turn.
 * checkServerTrusted first rejects any certificate outside its validity dates, then refreshes the
 * JSSECACertsCache and accepts the chain at once if its first certificate is stored there.
 * Otherwise it builds a CertPath and runs PKIX validation against the jssecacerts key store, then
 * against CACertsCache's key store, and fails only when both reject the path. Client chains are
 * not checked.
 */
package com.vmware.o11n.plugin.sdk.ssl;

import com.vmware.o11n.security.JSSECACertsCache;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class AllKeystoresTrustManager implements X509TrustManager {
	private static final Logger log = Logger.getLogger(AllKeystoresTrustManager.class);

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)throws CertificateException {}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// checkValidity throws a CertificateException subclass for an expired or not-yet-valid
		// certificate, so one out-of-date entry anywhere in the chain ends the check before any
		// key store is consulted.
		for (X509Certificate x509Certificate : chain) {
			x509Certificate.checkValidity();
		}

		// The cache is refreshed before each lookup so the alias search runs against its current
		// content.
		JSSECACertsCache.getInstance().refreshCache();

		String alias = null;
		try {
			// Only the leaf at index 0 is looked up, so an empty chain fails here with an index
			// error. A hit returns without any path validation.
			alias = JSSECACertsCache.getInstance().getCertificateAlias(chain[0]);
		} catch (KeyStoreException e) {
			throw new CertificateException("KeyStore was not initialized.", e);
		}

		if (alias == null) {
			log.debug("checkServerTrusted() --> no alias found in jssecacerts");
			CertPath certPath = createCertPath(chain);

			try {
				validateCertPath(JSSECACertsCache.getInstance().getKeyStore(), certPath);
			} catch (Exception jssecaStoreFail) {
				log.debug("checkServerTrusted() --> validation against jssecacert failed: " + jssecaStoreFail.getMessage(), jssecaStoreFail);

				try {
					validateCertPath(CACertsCache.getInstance().getKeyStore(), certPath);
				} catch (Exception caStoreFail) {
					log.debug("checkServerTrusted() --> validation against cacerts failed: " + caStoreFail.getMessage(), caStoreFail);
					// Only the cacerts failure reaches the caller, as the cause of this exception.
					throw new CertificateException("Certificate is not valid.", caStoreFail);
				}
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * The list keeps array order, so the chain must run from leaf toward root, as TLS presents it.
	 */
	private CertPath createCertPath(final X509Certificate[] certs) throws CertificateException {
		CertificateFactory certFact = CertificateFactory.getInstance("X.509");

		return certFact.generateCertPath(Arrays.asList(certs));
	}

	/**
	 * Every trusted certificate entry in the key store becomes a trust anchor, and PKIXParameters
	 * throws if the store has none. Revocation checking is switched off, so no CRL or OCSP lookups
	 * happen during validation.
	 */
	private void validateCertPath(KeyStore keyStore, CertPath certPath) throws KeyStoreException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException {
		PKIXParameters params = new PKIXParameters(keyStore);
		params.setRevocationEnabled(false);
		CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
		certPathValidator.validate(certPath, params);
	}

}
