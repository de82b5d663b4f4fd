// Stand-in for the workflow server's file locations: the imported-certificates key store file.
package ch.dunes.util;

import java.io.File;

public class VSOPathConstants {
	public static final String KEYSTORE_PROPERTY = "soap.plugin.keystore";

	/**
	 * The file named by the system property soap.plugin.keystore, else soap-plugin-jssecacerts in
	 * java.io.tmpdir. Read at each call.
	 */
	public static String getKeystoreFile() {
		return System.getProperty(KEYSTORE_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "soap-plugin-jssecacerts").getPath());
	}
}
