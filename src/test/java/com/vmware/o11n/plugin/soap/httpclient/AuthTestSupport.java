package com.vmware.o11n.plugin.soap.httpclient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Shared set-up of the authentication tests: one in-process KDC per JVM (kerby's SimpleKdcServer
 * on 127.0.0.1, TCP, a free port) with a user and the HTTP/localhost service principal whose key is
 * exported to a keytab, the JDK pointed at its krb5.conf.
 */
public final class AuthTestSupport {

    public static final String REALM = "EXAMPLE.COM";
    public static final String KRB_USER = "soapuser";
    public static final String KRB_PASSWORD = "krb-Secret1";
    /** the SPN as a KerberosAuthentication carries it */
    public static final String SPN = "HTTP/localhost";
    public static final String SERVICE_PRINCIPAL = SPN + "@" + REALM;

    private static SimpleKdcServer kdc;
    private static File keytab;

    private AuthTestSupport() {
    }

    /**
     * Starts the KDC once and returns the keytab holding the key of {@link #SERVICE_PRINCIPAL}.
     */
    public static synchronized File startKdc() throws Exception {
        if (kdc == null) {
            File dir = Files.createTempDirectory("kdc").toFile();
            SimpleKdcServer server = new SimpleKdcServer();
            server.setWorkDir(dir);
            server.setKdcHost("127.0.0.1");
            server.setKdcRealm(REALM);
            server.setAllowUdp(false);
            server.setKdcTcpPort(freePort());
            server.init();
            server.start();
            server.createPrincipal(KRB_USER, KRB_PASSWORD);
            keytab = new File(dir, "http.keytab");
            server.createAndExportPrincipals(keytab, SPN);
            // kerby names the KDC "localhost": point the JDK at the address it listens on
            File conf = new File(dir, "krb5.conf");
            Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8)
                    .replace("localhost:", "127.0.0.1:").getBytes(StandardCharsets.UTF_8));
            System.setProperty("java.security.krb5.conf", conf.getAbsolutePath());
            kdc = server;
        }
        return keytab;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

}
