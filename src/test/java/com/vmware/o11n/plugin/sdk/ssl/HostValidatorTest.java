package com.vmware.o11n.plugin.sdk.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.dunes.util.VSOPathConstants;

import com.vmware.o11n.plugin.soap.SOAPHost;
import com.vmware.o11n.plugin.soap.SOAPPluginFactory;
import com.vmware.o11n.plugin.soap.SOAPRequest;
import com.vmware.o11n.security.JSSECACertsCache;

import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import stubhost.ForwardProxy;
import stubhost.StubSOAPService;

public class HostValidatorTest {
	/**
	 * Serves as both store password and key password for the generated server key.
	 */
	private static final char[] PASSWORD = "secret".toCharArray();

	/**
	 * One folder for the whole class, removed after all tests; it holds the server key store and
	 * the imported-certificates file.
	 */
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static StubSOAPService service;
	/**
	 * Kept to compute the expected fingerprint and to look up aliases in the key stores after
	 * installation.
	 */
	private static Certificate serverCert;

	@BeforeClass
	public static void startServer() throws Exception {
		File serverKeyStore = new File(folder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost, OU=Testing, O=Acme, C=CH",
				"-storetype", "PKCS12", "-keystore", serverKeyStore.getPath(), "-storepass", new String(PASSWORD))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Keytool output is discarded, so a non-zero exit code is the only sign of a failed key
		// generation.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance(serverKeyStore, PASSWORD);
		serverCert = keys.getCertificate("server");
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the defaults; the server only presents its
		// own key.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		service = StubSOAPService.start(sslContext, null);
		System.setProperty("soap.plugin.keystore", new File(folder.getRoot(), "imported-certificates.p12").getPath());
	}

	@AfterClass
	public static void stopServer() {
		service.stop();
		System.clearProperty("soap.plugin.keystore");
	}

	private static String url(String host) {
		return "https://" + host + ":" + service.getPort() + StubSOAPService.PATH;
	}

	@Test
	public void certificateInfoDescribesTheCertificateAndChecksTheHostName() throws Exception {
		Hashtable<String, Object> info = new HostValidator(url("localhost")).getCertificateInfo();
		// Expected MD5 fingerprint over the encoded certificate, as upper-case hex pairs joined by
		// colons.
		String md5 = HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(serverCert.getEncoded()));
		String certs = (String) info.get(HostValidator.CERTIFICATES_AS_STRING);
		// The pattern covers exactly one certificate block ending in the dashed separator, with a
		// serial number of four space-separated hex bytes and the computed fingerprint.
		assertTrue(certs, certs.matches("Common Name \\(6 characters min\\) : localhost\nOrganization : Acme\nOrganizational Unit : Testing\n"
				+ "Country : CH\nPublic key : RSA\nSerial Number : ([0-9A-F]{2} ){3}[0-9A-F]{2}\nValidity : \\[From : .+ To : .+\\]\n"
				+ "Fingerprint \\(MD5\\) : " + md5 + "\n----------#----------\n"));
		assertEquals(Boolean.TRUE, info.get(HostValidator.HOST_NAME_VERIFIED));
		// The hostName entry is absent when the names match.
		assertNull(info.get("hostName"));

		// Same server reached by IP: the certificate names localhost, so the check fails and both
		// names are reported.
		info = new HostValidator(url("127.0.0.1")).getCertificateInfo();
		assertEquals(Boolean.FALSE, info.get(HostValidator.HOST_NAME_VERIFIED));
		assertEquals("127.0.0.1", info.get("hostName"));
		assertEquals("localhost", info.get("certHostName"));
	}

	@Test
	public void downloadAndInvocationTrustTheServerOnceItsCertificateIsInstalledAndCheckTheHostName() throws Exception {
		SOAPPluginFactory plugin = new SOAPPluginFactory("ssl-" + System.nanoTime(), "user", "secret");
		// Plain HTTP copy of the service used to parse the WSDL before any certificate is trusted.
		StubSOAPService plain = StubSOAPService.start(null, null);
		ForwardProxy proxy = new ForwardProxy().start();
		String wsdl = url("localhost") + "?wsdl", untrusted = "SSLHandshakeException: Certificate is not valid.",
				wrongName = "SSLPeerUnverifiedException: The certificate of the server does not match the host name 127.0.0.1";
		try {
			// parsed from a plain HTTP copy of the service (a local copy of the HTTPS WSDL imports its schema over HTTPS)
			SOAPHost host = plugin.addHost(newHost(plain.getWsdlUrl()));
			// Invocations still go to the HTTPS endpoint although the WSDL came over HTTP.
			host.setPreferredEndpointURL(url("localhost"));
			// the validator reaches the server through the proxy only
			HostValidator validator = new HostValidator(wsdl);
			validator.useProxy(HostValidator.createProxy("127.0.0.1", proxy.getPort()));
			// Before installation the certificate is reported untrusted, and both download and
			// invocation over HTTPS fail below.
			assertEquals(Boolean.FALSE, validator.getCertificateInfo().get(HostValidator.CERTIFICATES_TRUSTED));
			assertFails(() -> plugin.addHost(newHost(wsdl)), untrusted);
			assertFails(() -> getStatus(host, "A1"), untrusted);

			validator.installCertificates();
			assertEquals(Boolean.TRUE, validator.getCertificateInfo().get(HostValidator.CERTIFICATES_TRUSTED));
			// Set equality proves every request the proxy saw was a CONNECT to localhost, i.e. the
			// validator's own traffic; downloads and invocations never went through it.
			assertEquals(Set.of("CONNECT localhost:" + service.getPort() + " HTTP/1.1"), new HashSet<>(proxy.getRequests()));
			assertEquals("SHIPPED:A1", getStatus(host, "A1"));
			// A host added from the HTTPS WSDL now works too.
			assertEquals("SHIPPED:A2", getStatus(plugin.addHost(newHost(wsdl)), "A2"));
			assertFails(() -> plugin.addHost(newHost(url("127.0.0.1") + "?wsdl")), wrongName);
			host.setPreferredEndpointURL(url("127.0.0.1"));
			assertFails(() -> getStatus(host, "A3"), wrongName);
		} finally {
			plain.stop();
			proxy.stop();
		}

		// in the key store the cache keeps, and in its file as a new process loads it; none in the JDK's folder
		assertNotNull(JSSECACertsCache.getInstance().getCertificateAlias(serverCert));
		// Opens the plug-in key store file from disk, as a new process would load it.
		KeyStore imported = KeyStore.getInstance(new File(VSOPathConstants.getKeystoreFile()), "dunesdunes".toCharArray());
		assertNotNull(imported.getCertificateAlias(serverCert));
		// The JDK's own trust store folder is left untouched.
		assertFalse(new File(System.getProperty("java.home"), "lib/security/jssecacerts").exists());
		// the plug-in's sockets offer no SSLv3
		assertFalse(Arrays.asList(((SSLSocket) new PluginSSLSocketFactory().createSocket()).getEnabledProtocols()).contains("SSLv3"));
	}

	private static SOAPHost newHost(String wsdlUrl) {
		SOAPHost host = new SOAPHost();
		host.setName("stub");
		host.setWsdlUri(wsdlUrl);
		return host;
	}

	private static Object getStatus(SOAPHost host, String orderId) throws Exception {
		SOAPRequest request = host.getOperation("getStatus").createSOAPRequest();
		request.setInParameter("orderId", orderId);
		return host.getOperation("getStatus").invoke(request).getOutParameter("status");
	}

	// some exception in the chain of the call's failure is "class: message"
	private static void assertFails(ThrowingRunnable call, String cause) {
		// Each Throwable prints as class name and message, so the expected text can match any
		// cause in the chain.
		String messages = "";
		// assertThrows returns the thrown exception; the loop then follows getCause until null.
		for (Throwable t = assertThrows(Exception.class, call); t != null; t = t.getCause()) {
			messages += t + "\n";
		}
		assertTrue(messages, messages.contains(cause));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesWhatIsNotAUrl() {
		// A string with no scheme must already fail when the validator is created.
		new HostValidator("not a url");
	}
}
