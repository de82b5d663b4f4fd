package com.vmware.o11n.plugin.soap.httpclient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpServer;

/**
 * Shared set-up of the authentication tests: one in-process KDC per JVM (kerby's SimpleKdcServer
 * on 127.0.0.1, TCP, a free port) with a user and the HTTP/localhost service principal whose key is
 * exported to a keytab, the JDK pointed at its krb5.conf; and a plain JDK HTTP server behind an
 * authenticator.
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

    /**
     * Starts an HTTP server on 127.0.0.1 (free port) answering every path with the body, behind
     * the authenticator. Its URL is http://127.0.0.1:{port}/.
     */
    public static HttpServer startHttpServer(Authenticator authenticator, final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }).setAuthenticator(authenticator);
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

}
