// Stand-in for a SOAP host's HTTP Digest protection in the example and the tests: RFC 2617 Digest (MD5, qop=auth) on the JDK's HTTP server.
package stubhost;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

/**
 * Server side of HTTP Digest authentication for one user: a request without a response computed
 * from the user's password and a nonce issued here gets 401 with a new challenge.
 */
public class DigestAuthenticator extends Authenticator {

    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final String realm;
    private final String username;
    private final String password;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    public DigestAuthenticator(String realm, String username, String password) {
        this.realm = realm;
        this.username = username;
        this.password = password;
    }

    @Override
    public Result authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Digest ")) {
            Map<String, String> parameters = new HashMap<String, String>();
            Matcher matcher = PARAMETER.matcher(authorization.substring(7));
            while (matcher.find()) {
                parameters.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            String ha1 = md5(username + ":" + realm + ":" + password);
            String ha2 = md5(exchange.getRequestMethod() + ":" + parameters.get("uri"));
            // Only the qop=auth form is checked here: the expected response always folds in nc,
            // cnonce and "auth". RFC 2617 also allows a response without qop and one with
            // auth-int, and neither of those is accepted by this stub.
            String expected = md5(ha1 + ":" + parameters.get("nonce") + ":" + parameters.get("nc") + ":" + parameters.get("cnonce") + ":auth:" + ha2);
            if (nonces.contains(parameters.get("nonce")) && username.equals(parameters.get("username")) && expected.equals(parameters.get("response"))) {
                return new Success(new HttpPrincipal(username, realm));
            }
        }
        String nonce = UUID.randomUUID().toString();
        nonces.add(nonce);
        exchange.getResponseHeaders().set("WWW-Authenticate",
                "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
        return new Retry(401);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
