package com.vmware.o11n.plugin.soap.httpclient.ntlm;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * {@link NTLMEngine} that builds the NTLM messages with jcifs. The messages are base64 encoded,
 * ready for the HTTP header. The Type3 response follows jcifs' LM compatibility level (by
 * default NTLMv2).
 */
public final class JCIFSEngine implements NTLMEngine {

    private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56
            | NtlmFlags.NTLMSSP_NEGOTIATE_128
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
            | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
            | NtlmFlags.NTLMSSP_REQUEST_TARGET;

    /**
     * {@inheritDoc}
     */
    public String generateType1Msg(String hostName, String domain) throws NTLMException {
        Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, hostName);
        return Base64.encode(type1Message.toByteArray());
    }

    /**
     * {@inheritDoc}
     */
    public String generateType3Msg(String username, String password, String host,
            String domain, String nonce) throws NTLMException {
        Type2Message type2Message;
        try {
            type2Message = new Type2Message(Base64.decode(nonce));
        } catch (IOException e) {
            throw new NTLMException("Invalid NTLM type 2 message", e);
        } catch (RuntimeException e) {
            throw new NTLMException("Invalid NTLM type 2 message", e);
        }
        // The target type flags describe the server's side only and are not echoed back.
        int type3Flags = type2Message.getFlags()
                & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
        // jcifs hashes the domain into the NTLMv2 response, so it may not be null.
        Type3Message type3Message = new Type3Message(type2Message, password == null ? "" : password,
                domain == null ? "" : domain, username, host, type3Flags);
        return Base64.encode(type3Message.toByteArray());
    }

}
