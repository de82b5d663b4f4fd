// Stand-in for a Windows (IIS) SOAP host's NTLM protection in the example and the tests: the NTLM handshake on the JDK's HTTP server, messages read and checked with jcifs.
package stubhost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.HMACT64;

/**
 * Server side of HTTP NTLM authentication for one user of one domain. A request without an NTLM
 * header gets 401 "WWW-Authenticate: NTLM"; a Type1 message gets 401 with a Type2 message carrying
 * a fresh challenge, kept for that connection (the client's address and port); a Type3 message is
 * accepted when its user is the configured one and its NTLMv2 (or NTLMv1 / NTLM2 session) response
 * is the one computed from the configured password, domain and that challenge. Anything else gets
 * 401 "WWW-Authenticate: NTLM" again. Every request runs the handshake anew.
 */
public class NTLMServerAuthenticator extends Authenticator {

    private static final String NTLM = "NTLM";

    private final String username;
    private final String password;
    private final String domain;

    private final SecureRandom random = new SecureRandom();
    private final Map<InetSocketAddress, Type2Message> challenges = new ConcurrentHashMap<>();

    public NTLMServerAuthenticator(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain == null ? "" : domain;
    }

    @Override
    public Result authenticate(HttpExchange exchange) {
        InetSocketAddress connection = exchange.getRemoteAddress();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] message = decode(header);
        if (message == null || message.length < 12) {
            challenges.remove(connection);
            return challenge(exchange, null);
        }
        try {
            if (message[8] == 1) {
                byte[] nonce = new byte[8];
                random.nextBytes(nonce);
                Type2Message type2 = new Type2Message(new Type1Message(message), nonce, domain);
                challenges.put(connection, type2);
                return challenge(exchange, type2.toByteArray());
            }
            Type2Message type2 = challenges.remove(connection);
            if (message[8] == 3 && type2 != null) {
                Type3Message type3 = new Type3Message(message);
                if (username.equalsIgnoreCase(type3.getUser()) && responseMatches(type2, type3)) {
                    return new Success(new HttpPrincipal(type3.getUser(), domain));
                }
            }
        } catch (IOException | RuntimeException e) {
            challenges.remove(connection);
        }
        return challenge(exchange, null);
    }

    private boolean responseMatches(Type2Message type2, Type3Message type3) {
        byte[] serverChallenge = type2.getChallenge();
        byte[] nt = type3.getNTResponse();
        byte[] lm = type3.getLMResponse();
        if (nt != null && nt.length > 24) {
            // NTLMv2: HMAC-MD5(NTOWFv2, server challenge + blob) followed by the blob
            HMACT64 hmac = new HMACT64(NtlmPasswordAuthentication.nTOWFv2(domain, username, password));
            hmac.update(serverChallenge);
            hmac.update(nt, 16, nt.length - 16);
            return MessageDigest.isEqual(hmac.digest(), Arrays.copyOf(nt, 16));
        }
        if (nt == null || nt.length != 24) {
            return false;
        }
        byte[] expected;
        if (type3.getFlag(NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2) && lm != null && lm.length == 24) {
            // NTLM2 session response: the client challenge is in the first 8 bytes of the LM field
            expected = NtlmPasswordAuthentication.getNTLM2Response(
                    NtlmPasswordAuthentication.nTOWFv1(password), serverChallenge, lm);
        } else {
            expected = NtlmPasswordAuthentication.getNTLMResponse(password, serverChallenge);
        }
        return MessageDigest.isEqual(expected, nt);
    }

    private static byte[] decode(String header) {
        if (header == null || !header.regionMatches(true, 0, NTLM + " ", 0, NTLM.length() + 1)) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(header.substring(NTLM.length() + 1).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Result challenge(HttpExchange exchange, byte[] type2) {
        exchange.getResponseHeaders().set("WWW-Authenticate",
                type2 == null ? NTLM : NTLM + " " + Base64.getEncoder().encodeToString(type2));
        return new Retry(401);
    }

}
