package com.vmware.o11n.plugin.soap.httpclient.ntlm;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * NTLM authentication scheme for commons-httpclient 3.x whose messages come from an
 * {@link NTLMEngine} (by default {@link JCIFSEngine}). The handshake is bound to the connection:
 * a bare "NTLM" challenge is answered with a Type1 message, the server's Type2 challenge with a
 * Type3 message. A bare challenge after the Type3 message means the server refused it.
 */
public class NTLMScheme2 implements AuthScheme {

    private static final String SCHEME_NAME = "NTLM";

    private enum State {
        UNINITIATED, INITIATED, TYPE1_MSG_GENERATED, CHALLENGE_RECEIVED, TYPE3_MSG_GENERATED, FAILED
    }

    private final NTLMEngine engine;

    private State state;

    /** the base64 Type2 message of the last challenge */
    private String challenge;

    /**
     * Used by the AuthPolicy registry, which creates schemes through the no-argument constructor.
     */
    public NTLMScheme2() {
        this(new JCIFSEngine());
    }

    public NTLMScheme2(NTLMEngine engine) {
        if (engine == null) {
            throw new IllegalArgumentException("NTLM engine may not be null");
        }
        this.engine = engine;
        this.state = State.UNINITIATED;
    }

    /**
     * {@inheritDoc}
     */
    public void processChallenge(String challengeHeader) throws MalformedChallengeException {
        String s = AuthChallengeParser.extractScheme(challengeHeader);
        if (!s.equalsIgnoreCase(getSchemeName())) {
            throw new MalformedChallengeException("Invalid NTLM challenge: " + challengeHeader);
        }
        int i = challengeHeader.indexOf(' ');
        if (i != -1) {
            this.challenge = challengeHeader.substring(i).trim();
            this.state = State.CHALLENGE_RECEIVED;
        } else {
            this.challenge = null;
            // a bare challenge once the handshake is under way means it failed
            this.state = this.state == State.UNINITIATED ? State.INITIATED : State.FAILED;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getSchemeName() {
        return SCHEME_NAME;
    }

    /**
     * NTLM has no parameters.
     */
    public String getParameter(String name) {
        return null;
    }

    /**
     * NTLM has no realm.
     */
    public String getRealm() {
        return null;
    }

    /**
     * @deprecated use {@link #getSchemeName()}
     */
    @Deprecated
    public String getID() {
        return SCHEME_NAME;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConnectionBased() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isComplete() {
        return this.state == State.TYPE3_MSG_GENERATED || this.state == State.FAILED;
    }

    /**
     * @deprecated use {@link #authenticate(Credentials, HttpMethod)}
     */
    @Deprecated
    public String authenticate(Credentials credentials, String method, String uri)
            throws AuthenticationException {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Produces the Type1 message, or the Type3 message once the server's challenge is known.
     */
    public String authenticate(Credentials credentials, HttpMethod method)
            throws AuthenticationException {
        if (this.state == State.UNINITIATED) {
            throw new AuthenticationException("NTLM authentication process has not been initiated");
        }
        String username;
        String password;
        String host = null;
        String domain = null;
        if (credentials instanceof NTCredentials) {
            NTCredentials nt = (NTCredentials) credentials;
            username = nt.getUserName();
            password = nt.getPassword();
            host = nt.getHost();
            domain = nt.getDomain();
        } else if (credentials instanceof UsernamePasswordCredentials) {
            UsernamePasswordCredentials up = (UsernamePasswordCredentials) credentials;
            username = up.getUserName();
            password = up.getPassword();
        } else {
            throw new InvalidCredentialsException("Credentials cannot be used for NTLM authentication: "
                    + (credentials == null ? null : credentials.getClass().getName()));
        }
        try {
            String response;
            if (this.state == State.CHALLENGE_RECEIVED) {
                response = engine.generateType3Msg(username, password, host, domain, this.challenge);
                this.state = State.TYPE3_MSG_GENERATED;
            } else {
                response = engine.generateType1Msg(host, domain);
                this.state = State.TYPE1_MSG_GENERATED;
            }
            return SCHEME_NAME + " " + response;
        } catch (NTLMException e) {
            this.state = State.FAILED;
            throw new AuthenticationException(e.getMessage(), e);
        }
    }

}
