/*
 * Lazily created singleton holding one KeyStore loaded from disk. The constructor uses the
 * configured keystore file, falls back to the JRE cacerts file when that file is absent, and loads
 * it. getKeyStore then hands out the loaded store under the same lock used while loading.
 */
package com.vmware.o11n.plugin.sdk.ssl;

import ch.dunes.io.FileTimestampHelper;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

public class CACertsCache {
	private static CACertsCache INSTANCE = null;

	private String ksName;
	private char ksPassword[] = "changeit".toCharArray();
	private FileTimestampHelper timestampHelper;
	private KeyStore keyStore;

	private static final Logger log = Logger.getLogger(CACertsCache.class);

	private CACertsCache() throws FileNotFoundException, CertificateException {
		ksName = VSOPathConstants.getKeystoreFile();
		File ksFile = new File(ksName);
		if (!ksFile.exists()) {
			// Fallback used when the configured keystore file does not exist on disk.
			ksName = System.getProperty("java.home") + "/lib/security/cacerts";
			ksFile = new File(ksName);
		}

		loadKeyStoreFromFile();
		timestampHelper = new FileTimestampHelper(ksFile);
	}

	private void loadKeyStoreFromFile() throws CertificateException {
		FileInputStream ksis = null;
		try {
			ksis = new FileInputStream(ksName);
			// Assigning and loading happen under the monitor that getKeyStore also takes, so a
			// reader never receives a store that is still being loaded.
			synchronized(this) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(ksis, ksPassword);
			}
		} catch (Exception e) {
			// Every load problem, such as a missing file, a wrong password or a bad format,
			// surfaces as this one exception type.
			throw new CertificateException("Cannot load the keystore.", e);
		} finally {
			if (ksis != null) {
				try {
					ksis.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * If construction throws, the error is logged and null is returned. INSTANCE stays null, so
	 * the next call tries again.
	 */
	public synchronized static CACertsCache getInstance() {
		if (INSTANCE == null)
			try {
				INSTANCE = new CACertsCache();
			} catch (Exception e) {
				log.error("Cannot get CACertsCache instance!", e);
			}

		return INSTANCE;
	}

	public KeyStore getKeyStore() {
		synchronized(this) {
			return keyStore;
		}
	}
}
