// Stand-in SOAP host for the example and the tests: publishes StubSOAPProvider (JAX-WS RI) on the JDK's HTTP/HTTPS server on 127.0.0.1.
package stubhost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPBinding;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The SOAP host: one server on 127.0.0.1 and a free port, plain HTTP or HTTPS, optionally protected by an
 * authenticator (Basic, Digest, ...) that guards the WSDL and XSD downloads as well as the calls.
 * <ul>
 * <li>SOAP 1.1 port StubSoapPort at {@link #getEndpointUrl()} (= /StubService), WSDL at {@link #getWsdlUrl()}</li>
 * <li>SOAP 1.2 port StubSoap12Port at {@link #getSoap12EndpointUrl()} (= /StubService12)</li>
 * </ul>
 */
public final class StubSOAPService {

    public static final String PATH = "/StubService";
    public static final String SOAP12_PATH = "/StubService12";
    static final String WSDL_RESOURCE = "stubhost/StubService.wsdl";
    static final String XSD_RESOURCE = "stubhost/StubService.xsd";
    /** The base of the port addresses in the WSDL file, replaced by the server's. */
    private static final String PLACEHOLDER_BASE_URL = "http://127.0.0.1:0";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Endpoint soap11Endpoint;
    private final Endpoint soap12Endpoint;
    private final String baseUrl;
    private final AtomicBoolean stopped = new AtomicBoolean();

    private StubSOAPService(HttpServer server, ExecutorService executor, Endpoint soap11Endpoint,
            Endpoint soap12Endpoint, String baseUrl) {
        this.server = server;
        this.executor = executor;
        this.soap11Endpoint = soap11Endpoint;
        this.soap12Endpoint = soap12Endpoint;
        this.baseUrl = baseUrl;
    }

    /**
     * Starts the host.
     *
     * @param sslContextOrNull an SSL context for HTTPS, or null for plain HTTP
     * @param authenticatorOrNull set on both contexts (WSDL, XSD and calls), or null for none
     */
    public static StubSOAPService start(SSLContext sslContextOrNull, Authenticator authenticatorOrNull) {
        HttpServer server;
        try {
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
            if (sslContextOrNull != null) {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContextOrNull));
                server = https;
            } else {
                server = HttpServer.create(address, 0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubhost-soap");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);

        String baseUrl = (sslContextOrNull != null ? "https" : "http") + "://127.0.0.1:"
                + server.getAddress().getPort();
        try {
            Endpoint soap11 = publish(server, PATH, SOAPBinding.SOAP11HTTP_BINDING, StubSOAPProvider.SOAP11_PORT,
                    authenticatorOrNull, baseUrl);
            Endpoint soap12 = publish(server, SOAP12_PATH, SOAPBinding.SOAP12HTTP_BINDING,
                    StubSOAPProvider.SOAP12_PORT, authenticatorOrNull, baseUrl);
            server.start();
            return new StubSOAPService(server, executor, soap11, soap12, baseUrl);
        } catch (RuntimeException | Error e) {
            server.stop(0);
            executor.shutdownNow();
            throw e;
        }
    }

    private static Endpoint publish(HttpServer server, String path, String bindingId, String portName,
            Authenticator authenticator, String baseUrl) {
        HttpContext context = server.createContext(path);
        if (authenticator != null) {
            context.setAuthenticator(authenticator);
        }
        Endpoint endpoint = Endpoint.create(bindingId, new StubSOAPProvider());
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(Endpoint.WSDL_SERVICE, new QName(StubSOAPProvider.NS, StubSOAPProvider.SERVICE));
        properties.put(Endpoint.WSDL_PORT, new QName(StubSOAPProvider.NS, portName));
        endpoint.setProperties(properties);
        endpoint.setMetadata(metadata(baseUrl));
        endpoint.publish(context);
        return endpoint;
    }

    /**
     * The WSDL and its schema as the endpoint's metadata, so that the RI serves the schema (?xsd=1) and points
     * the WSDL's import at it. The RI rewrites the address of the port an endpoint publishes, but not the
     * other port's, so both addresses are written into the WSDL text here.
     */
    private static List<Source> metadata(String baseUrl) {
        URL wsdl = StubSOAPService.class.getResource("/" + WSDL_RESOURCE);
        URL xsd = StubSOAPService.class.getResource("/" + XSD_RESOURCE);
        if (wsdl == null || xsd == null) {
            throw new IllegalStateException("Missing " + WSDL_RESOURCE + " or " + XSD_RESOURCE + " on the class path");
        }
        try (InputStream wsdlIn = wsdl.openStream(); InputStream xsdIn = xsd.openStream()) {
            String wsdlText = new String(wsdlIn.readAllBytes(), StandardCharsets.UTF_8)
                    .replace(PLACEHOLDER_BASE_URL, baseUrl);
            List<Source> sources = new ArrayList<Source>();
            sources.add(new StreamSource(new StringReader(wsdlText), wsdl.toExternalForm()));
            sources.add(new StreamSource(new ByteArrayInputStream(xsdIn.readAllBytes()), xsd.toExternalForm()));
            return sources;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** URL of the WSDL, e.g. http://127.0.0.1:PORT/StubService?wsdl */
    public String getWsdlUrl() {
        return getEndpointUrl() + "?wsdl";
    }

    /** Address of the SOAP 1.1 port StubSoapPort, e.g. http://127.0.0.1:PORT/StubService */
    public String getEndpointUrl() {
        return baseUrl + PATH;
    }

    /** Address of the SOAP 1.2 port StubSoap12Port, e.g. http://127.0.0.1:PORT/StubService12 */
    public String getSoap12EndpointUrl() {
        return baseUrl + SOAP12_PATH;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops both endpoints and the server; a second call does nothing. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        try {
            soap11Endpoint.stop();
            soap12Endpoint.stop();
        } finally {
            server.stop(0);
            executor.shutdownNow();
        }
    }
}
