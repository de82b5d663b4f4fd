// Stand-in for the workflow server's imported-certificates key store: the file VSOPathConstants names, reloaded on refreshCache.
package com.vmware.o11n.security;

import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

public class JSSECACertsCache {
	// the password HostValidator stores the key store with
	private static final char[] PASSWORD = "dunesdunes".toCharArray();

	private static JSSECACertsCache instance;

	private KeyStore keyStore;

	private JSSECACertsCache() {
		refreshCache();
	}

	public static synchronized JSSECACertsCache getInstance() {
		if (instance == null) {
			instance = new JSSECACertsCache();
		}
		return instance;
	}

	/**
	 * Loads the key store again from its file. A missing or empty file is first written as an empty
	 * key store, so that HostValidator saves into it.
	 */
	public synchronized void refreshCache() {
		File file = new File(VSOPathConstants.getKeystoreFile());
		try {
			KeyStore loaded = KeyStore.getInstance(KeyStore.getDefaultType());
			if (file.length() == 0) {
				loaded.load(null, PASSWORD);
				file.getAbsoluteFile().getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					loaded.store(out, PASSWORD);
				}
			}
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in, PASSWORD);
			}
			keyStore = loaded;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load the key store " + file, e);
		}
	}

	public synchronized KeyStore getKeyStore() {
		return keyStore;
	}

	public synchronized String getCertificateAlias(Certificate cert) throws KeyStoreException {
		return keyStore.getCertificateAlias(cert);
	}
}
