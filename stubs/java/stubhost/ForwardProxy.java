// Stand-in for an HTTP forward proxy between the plug-in and a SOAP host in the example and the tests: absolute-URI requests and CONNECT tunnels on 127.0.0.1.
package stubhost;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP/1.1 forward proxy on 127.0.0.1 and a free port.
 * <ul>
 * <li>GET/POST/... with an absolute URI (http only): forwarded in origin form; bodies framed by Content-Length or
 * chunked are passed on as they are. The client connection stays open (keep-alive) and keeps its own connection
 * to the same origin, so connection-bound schemes such as NTLM work through the proxy. Expect: 100-continue is
 * answered by the proxy itself.</li>
 * <li>CONNECT host:port: a byte tunnel (for HTTPS).</li>
 * </ul>
 * Every request line received is recorded as sent, e.g. "POST http://127.0.0.1:4711/StubService HTTP/1.1" or
 * "CONNECT 127.0.0.1:4711 HTTP/1.1".
 */
public class ForwardProxy {

    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubhost-proxy");
        t.setDaemon(true);
        return t;
    });
    private volatile ServerSocket serverSocket;

    /** Binds 127.0.0.1 on a free port and starts accepting; returns this. */
    public synchronized ForwardProxy start() {
        if (serverSocket != null) {
            return this;
        }
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            serverSocket = socket;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the proxy", e);
        }
        pool.execute(this::acceptLoop);
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The request lines received so far, in order (a live, thread-safe list). */
    public List<String> getRequests() {
        return Collections.unmodifiableList(requests);
    }

    public void clearRequests() {
        requests.clear();
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        closeQuietly(serverSocket);
        for (Closeable c : open) {
            closeQuietly(c);
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        ServerSocket server = serverSocket;
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        Upstream upstream = new Upstream();
        try {
            InputStream in = new java.io.BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue; // tolerated before a request line
                }
                List<String> headers = readHeaders(in);
                requests.add(requestLine);
                String[] parts = requestLine.split(" ");
                if (parts.length != 3) {
                    error(out, 400, "Bad request line");
                    return;
                }
                if ("CONNECT".equalsIgnoreCase(parts[0])) {
                    tunnel(client, in, out, parts[1]);
                    return;
                }
                if (!forward(parts, headers, in, out, upstream)) {
                    return;
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            upstream.close();
            closeQuietly(client);
            open.remove(client);
        }
    }

    /** Forwards one request and its response; returns whether the client connection stays open. */
    private boolean forward(String[] requestLine, List<String> headers, InputStream in, OutputStream out,
            Upstream upstream) throws IOException {
        String method = requestLine[0];
        String version = requestLine[2];
        URI uri;
        try {
            uri = new URI(requestLine[1]);
        } catch (Exception e) {
            uri = null;
        }
        if (uri == null || !"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            error(out, 400, "Only absolute http URIs or CONNECT");
            return false;
        }
        String host = uri.getHost();
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");

        boolean clientKeepAlive = keepAlive(version, headers, true);
        boolean expectContinue = "100-continue".equalsIgnoreCase(header(headers, "Expect"));

        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        boolean hasHost = false;
        for (String h : headers) {
            String name = name(h);
            if (isHopByHop(name, headers) || name.equalsIgnoreCase("Expect")) {
                continue;
            }
            hasHost |= name.equalsIgnoreCase("Host");
            head.append(h).append("\r\n");
        }
        if (!hasHost) {
            head.append("Host: ").append(host).append(uri.getPort() < 0 ? "" : ":" + port).append("\r\n");
        }
        head.append("\r\n");

        if (expectContinue) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        byte[] body = readBody(in, headers);
        byte[] request = concat(head.toString().getBytes(StandardCharsets.ISO_8859_1), body);

        // send; a reused connection that the origin has closed meanwhile is opened again once
        InputStream upIn;
        String statusLine;
        boolean reused = upstream.connectTo(host, port);
        while (true) {
            try {
                upstream.out.write(request);
                upstream.out.flush();
                upIn = upstream.in;
                statusLine = readLine(upIn);
                if (statusLine == null) {
                    throw new EOFException();
                }
                break;
            } catch (IOException e) {
                upstream.close();
                if (!reused) {
                    error(out, 502, "Origin not reachable: " + e);
                    return false;
                }
                reused = false;
                upstream.connectTo(host, port);
            }
        }

        List<String> responseHeaders = readHeaders(upIn);
        int status = statusCode(statusLine);
        while (status >= 100 && status < 200 && status != 101) {
            statusLine = readLine(upIn); // drop interim responses (the proxy already answered Expect)
            if (statusLine == null) {
                throw new EOFException();
            }
            responseHeaders = readHeaders(upIn);
            status = statusCode(statusLine);
        }
        boolean noBody = "HEAD".equalsIgnoreCase(method) || status == 204 || status == 304;
        boolean framed = noBody || header(responseHeaders, "Content-Length") != null
                || isChunked(responseHeaders);
        boolean originKeepAlive = framed && keepAlive(statusLine.substring(0, Math.min(8, statusLine.length())),
                responseHeaders, true);
        boolean keepClient = clientKeepAlive && framed;

        StringBuilder responseHead = new StringBuilder(statusLine).append("\r\n");
        for (String h : responseHeaders) {
            if (!isHopByHop(name(h), responseHeaders)) {
                responseHead.append(h).append("\r\n");
            }
        }
        responseHead.append(keepClient ? "Connection: keep-alive\r\nProxy-Connection: keep-alive\r\n"
                : "Connection: close\r\nProxy-Connection: close\r\n");
        responseHead.append("\r\n");
        out.write(responseHead.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!noBody) {
            if (framed) {
                out.write(readBody(upIn, responseHeaders));
            } else {
                upIn.transferTo(out); // delimited by the origin closing the connection
            }
        }
        out.flush();
        if (!originKeepAlive) {
            upstream.close();
        }
        return keepClient;
    }

    private void tunnel(Socket client, InputStream in, OutputStream out, String authority) throws IOException {
        int colon = authority.lastIndexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        Socket target;
        try {
            target = new Socket(host, port);
        } catch (IOException e) {
            error(out, 502, "Origin not reachable: " + e);
            return;
        }
        open.add(target);
        try {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread upward = new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException e) {
                    closeQuietly(target);
                }
            }, "stubhost-proxy-tunnel");
            upward.setDaemon(true);
            upward.start();
            try {
                target.getInputStream().transferTo(out);
                client.shutdownOutput();
            } catch (IOException e) {
                // one side went away
            }
            try {
                upward.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } finally {
            closeQuietly(target);
            open.remove(target);
        }
    }

    /** One kept-alive connection from a client connection to its origin. */
    private final class Upstream {
        Socket socket;
        String host;
        int port;
        InputStream in;
        OutputStream out;

        /** Connects unless already connected to this origin; returns whether an open connection is reused. */
        boolean connectTo(String host, int port) throws IOException {
            if (socket != null && !socket.isClosed() && host.equals(this.host) && port == this.port) {
                return true;
            }
            close();
            socket = new Socket(host, port);
            open.add(socket);
            this.host = host;
            this.port = port;
            in = new java.io.BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            return false;
        }

        void close() {
            if (socket != null) {
                closeQuietly(socket);
                open.remove(socket);
                socket = null;
            }
        }
    }

    // ---- HTTP/1.1 message framing ----

    /** Reads a body framed by chunked transfer coding (kept as it is) or Content-Length; none otherwise. */
    private static byte[] readBody(InputStream in, List<String> headers)
            throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (isChunked(headers)) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException("chunked body cut");
                }
                body.write((sizeLine + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                int semicolon = sizeLine.indexOf(';');
                long size = Long.parseLong((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
                if (size == 0) {
                    String trailer;
                    do {
                        trailer = readLine(in);
                        if (trailer == null) {
                            throw new EOFException("chunked trailer cut");
                        }
                        body.write((trailer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    } while (!trailer.isEmpty());
                    return body.toByteArray();
                }
                copy(in, body, size);
                String crlf = readLine(in);
                if (crlf == null) {
                    throw new EOFException("chunk end cut");
                }
                body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        String length = header(headers, "Content-Length");
        if (length != null) {
            copy(in, body, Long.parseLong(length.trim()));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[8192];
        while (size > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (n < 0) {
                throw new EOFException("body cut");
            }
            out.write(buffer, 0, n);
            size -= n;
        }
    }

    private static boolean isChunked(List<String> headers) {
        String te = header(headers, "Transfer-Encoding");
        return te != null && te.toLowerCase(Locale.ROOT).contains("chunked");
    }

    /** HTTP/1.1 keeps the connection unless "close" is said; HTTP/1.0 only with "keep-alive". */
    private static boolean keepAlive(String version, List<String> headers, boolean dflt) {
        String connection = String.valueOf(header(headers, "Connection")) + ","
                + String.valueOf(header(headers, "Proxy-Connection"));
        connection = connection.toLowerCase(Locale.ROOT);
        if (connection.contains("close")) {
            return false;
        }
        if (version.toUpperCase(Locale.ROOT).contains("HTTP/1.0")) {
            return connection.contains("keep-alive");
        }
        return dflt;
    }

    private static boolean isHopByHop(String name, List<String> headers) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("connection") || n.equals("proxy-connection") || n.equals("keep-alive")
                || n.equals("proxy-authorization") || n.equals("proxy-authenticate") || n.equals("upgrade")
                || n.equals("te") || n.equals("trailer")) {
            return true;
        }
        String connection = header(headers, "Connection");
        if (connection != null) {
            for (String token : connection.split(",")) {
                if (token.trim().equalsIgnoreCase(name) && !token.trim().equalsIgnoreCase("close")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String header(List<String> headers, String name) {
        for (String h : headers) {
            if (name(h).equalsIgnoreCase(name)) {
                return h.substring(h.indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    private static String name(String header) {
        int colon = header.indexOf(':');
        return colon < 0 ? header.trim() : header.substring(0, colon).trim();
    }

    private static int statusCode(String statusLine) {
        String[] parts = statusLine.split(" ");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> readHeaders(InputStream in) throws IOException {
        List<String> headers = new ArrayList<String>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
                headers.set(headers.size() - 1, headers.get(headers.size() - 1) + " " + line.trim());
            } else {
                headers.add(line);
            }
        }
        if (line == null) {
            throw new EOFException("headers cut");
        }
        return headers;
    }

    /** A CRLF (or LF) terminated line without its terminator, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
            }
            if (line.size() > 65536) {
                throw new IOException("line too long");
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void error(OutputStream out, int status, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " " + (status == 400 ? "Bad Request" : "Bad Gateway")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
