// Stand-in for a SOAP host's HTTP Digest protection in the example and the tests: RFC 2617 Digest (MD5, qop=auth) on the JDK's HTTP server.
package stubhost;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

/**
 * Server side of HTTP Digest authentication (RFC 2617, algorithm MD5, qop "auth") for one user. A request
 * without valid credentials gets 401 with a fresh challenge; a response computed with another password, a
 * nonce this authenticator did not issue, a replayed nonce count or another URI is refused (the last two with
 * a new challenge marked stale=true).
 */
public class DigestAuthenticator extends Authenticator {

    private final String realm;
    private final String username;
    private final String password;
    private final String opaque;
    private final SecureRandom random = new SecureRandom();
    /** issued nonce -> highest nonce count seen (0 before the first use) */
    private final Map<String, Long> nonces = new ConcurrentHashMap<String, Long>();
    private final Set<String> failures = ConcurrentHashMap.newKeySet();

    public DigestAuthenticator(String realm, String username, String password) {
        this.realm = realm;
        this.username = username;
        this.password = password;
        this.opaque = randomToken();
    }

    @Override
    public Result authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Digest ", 0, 7)) {
            return challenge(exchange, false);
        }
        Map<String, String> p = parse(authorization.substring(7));
        String nonce = p.get("nonce");
        String qop = p.get("qop");
        String nc = p.get("nc");
        String cnonce = p.get("cnonce");
        String uri = p.get("uri");
        String response = p.get("response");
        String algorithm = p.get("algorithm");
        if (nonce == null || uri == null || response == null || nc == null || cnonce == null
                || !"auth".equals(qop) || (algorithm != null && !"MD5".equalsIgnoreCase(algorithm))
                || !realm.equals(p.get("realm")) || !username.equals(p.get("username"))
                || (p.get("opaque") != null && !opaque.equals(p.get("opaque")))
                || !sameRequestUri(uri, exchange.getRequestURI())) {
            return refuse(exchange, "bad parameters");
        }
        if (!nonces.containsKey(nonce)) {
            // not issued here (or by an earlier server): ask again, telling the client its nonce is stale
            return challenge(exchange, true);
        }
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
        String expected = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                response.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) {
            return refuse(exchange, "wrong response");
        }
        long count;
        try {
            count = Long.parseLong(nc, 16);
        } catch (NumberFormatException e) {
            return refuse(exchange, "bad nc");
        }
        // each nonce count may be used once (replay protection)
        boolean[] fresh = {false};
        nonces.computeIfPresent(nonce, (k, last) -> {
            if (count > last) {
                fresh[0] = true;
                return count;
            }
            return last;
        });
        if (!fresh[0]) {
            // right password, used-up nonce count: a new nonce, marked stale so that the client retries
            failures.add("replayed nc");
            return challenge(exchange, true);
        }
        return new Success(new HttpPrincipal(username, realm));
    }

    /** Reasons of refused attempts that carried Digest credentials (for tests that want to know why). */
    public Set<String> getFailures() {
        return failures;
    }

    private Result refuse(HttpExchange exchange, String reason) {
        failures.add(reason);
        return challenge(exchange, false);
    }

    private Result challenge(HttpExchange exchange, boolean stale) {
        String nonce = randomToken();
        nonces.put(nonce, 0L);
        exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\""
                + nonce + "\", opaque=\"" + opaque + "\", algorithm=MD5" + (stale ? ", stale=true" : ""));
        return new Retry(401);
    }

    /** The digest-uri must name the request's URI (path and query; an absolute form is compared the same way). */
    private static boolean sameRequestUri(String digestUri, URI requestUri) {
        String request = requestUri.getRawPath() + (requestUri.getRawQuery() != null ? "?" + requestUri.getRawQuery() : "");
        if (digestUri.equals(requestUri.toString()) || digestUri.equals(request)) {
            return true;
        }
        try {
            URI u = new URI(digestUri);
            String given = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
            return given.equals(request);
        } catch (Exception e) {
            return false;
        }
    }

    /** Parses name=value and name="quoted value" pairs separated by commas. */
    static Map<String, String> parse(String s) {
        Map<String, String> result = new HashMap<String, String>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    value.append(s.charAt(i++));
                }
                i++;
            } else {
                while (i < n && s.charAt(i) != ',') {
                    value.append(s.charAt(i++));
                }
            }
            result.put(name, value.toString().trim());
        }
        return result;
    }

    private String randomToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
