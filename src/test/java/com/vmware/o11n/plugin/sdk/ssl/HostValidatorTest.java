package com.vmware.o11n.plugin.sdk.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostValidatorTest {
	private static final char[] PASSWORD = "secret".toCharArray();

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static HttpsServer server;
	private static Certificate serverCert;
	private static File importedKeyStore;

	@BeforeClass
	public static void startServer() throws Exception {
		File serverKeyStore = new File(folder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost, OU=Testing, O=Acme, C=CH",
				"-storetype", "PKCS12", "-keystore", serverKeyStore.getPath(), "-storepass", new String(PASSWORD))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(serverKeyStore)) {
			keys.load(in, PASSWORD);
		}
		serverCert = keys.getCertificate("server");
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();

		importedKeyStore = new File(folder.getRoot(), "imported-certificates.p12");
		System.setProperty("soap.plugin.keystore", importedKeyStore.getPath());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("soap.plugin.keystore");
	}

	private static String url(String host) {
		return "https://" + host + ":" + server.getAddress().getPort() + "/service?wsdl";
	}

	@Test
	public void certificateInfoDescribesTheCertificateAndChecksTheHostName() throws Exception {
		Hashtable<String, Object> info = new HostValidator(url("localhost")).getCertificateInfo();
		String md5 = HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(serverCert.getEncoded()));
		String certs = (String) info.get(HostValidator.CERTIFICATES_AS_STRING);
		assertTrue(certs, certs.matches("Common Name \\(6 characters min\\) : localhost\nOrganization : Acme\nOrganizational Unit : Testing\n"
				+ "Country : CH\nPublic key : RSA\nSerial Number : ([0-9A-F]{2} ){3}[0-9A-F]{2}\nValidity : \\[From : .+ To : .+\\]\n"
				+ "Fingerprint \\(MD5\\) : " + md5 + "\n----------#----------\n"));
		assertEquals(Boolean.TRUE, info.get(HostValidator.HOST_NAME_VERIFIED));
		assertNull(info.get("hostName"));

		info = new HostValidator(url("127.0.0.1")).getCertificateInfo();
		assertEquals(Boolean.FALSE, info.get(HostValidator.HOST_NAME_VERIFIED));
		assertEquals("127.0.0.1", info.get("hostName"));
		assertEquals("localhost", info.get("certHostName"));
	}

	@Test
	public void certificateIsTrustedOnlyOnceInstalledIntoTheKeyStoreFile() throws Exception {
		HttpClient3PluginSSLSocketFactory.registerHttpsProtocol();
		HostValidator validator = new HostValidator(url("localhost"));
		assertEquals(Boolean.FALSE, validator.getCertificateInfo().get(HostValidator.CERTIFICATES_TRUSTED));
		try {
			new HttpClient().executeMethod(new GetMethod(url("localhost")));
			fail("untrusted certificate accepted");
		} catch (SSLHandshakeException expected) {
		}

		validator.installCertificates();
		assertEquals(Boolean.TRUE, validator.getCertificateInfo().get(HostValidator.CERTIFICATES_TRUSTED));
		assertEquals(200, new HttpClient().executeMethod(new GetMethod(url("localhost"))));
		try {
			new HttpClient().executeMethod(new GetMethod(url("127.0.0.1")));
			fail("host name not verified");
		} catch (SSLPeerUnverifiedException expected) {
		}

		KeyStore imported = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(importedKeyStore)) {
			imported.load(in, "dunesdunes".toCharArray());
		}
		assertNotNull(imported.getCertificateAlias(serverCert));
		assertFalse(new File(System.getProperty("java.home"), "lib/security/jssecacerts").exists());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesWhatIsNotAUrl() {
		new HostValidator("not a url");
	}
}
