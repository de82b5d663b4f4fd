// Stand-in for an HTTP forward proxy between the plug-in and a SOAP host in the example and the tests: absolute-URI requests and CONNECT tunnels on 127.0.0.1.
package stubhost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small forward proxy on 127.0.0.1 and a free port. For each client connection it reads the
 * first request: CONNECT host:port opens a byte tunnel (for HTTPS); a request with an absolute
 * http URI is sent on to that origin in origin form, and the connection then stays a byte pipe
 * between client and origin. The first request line of each connection is recorded as received,
 * e.g. "POST http://127.0.0.1:4711/StubService HTTP/1.1" or "CONNECT localhost:4711 HTTP/1.1".
 */
public class ForwardProxy {

    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private ServerSocket serverSocket;

    public ForwardProxy start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    daemon(() -> serve(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public List<String> getRequests() {
        return requests;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String head = readHead(in);
            String requestLine = head.substring(0, head.indexOf("\r\n"));
            requests.add(requestLine);
            String[] parts = requestLine.split(" ");
            Socket origin;
            if ("CONNECT".equals(parts[0])) {
                URI authority = URI.create("//" + parts[1]);
                origin = new Socket(authority.getHost(), authority.getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                URI uri = URI.create(parts[1]);
                origin = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
                String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                origin.getOutputStream().write((parts[0] + " " + path + " " + parts[2] + head.substring(requestLine.length()))
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            daemon(() -> pipe(origin, client));
            pipe(client, origin);
        } catch (IOException | RuntimeException e) {
            close(client);
        }
    }

    /** The request line and headers up to the blank line, read byte by byte. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("Connection closed before the request head ended");
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "stubhost-proxy");
        thread.setDaemon(true);
        thread.start();
    }
}
