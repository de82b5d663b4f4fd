package com.vmware.o11n.plugin.soap.httpclient.ntlm;

/**
 * Interface for NTLM auth engine implementations.
 *
 */
public interface NTLMEngine {

    /**
     * Returns the engine specific NTLM type 1 message.
     * @param hostName the host name
     * @param domain the domain
     * @return the NTLM engine specific message
     * @throws NTLMException
     * in case of failures
     */
    String generateType1Msg(String hostName, String domain) throws NTLMException;


    /**
     * Returns the engine specific NTLM type 3 message.
     * @param username the username
     * @param password the password
     * @param host the host
     * @param domain the domain
     * @param nonce the nonce
     * @return the NTLM engine specific message
     * @throws NTLMException
     * in case of failures
     */
    String generateType3Msg(String username, String password,
            String host, String domain, String nonce)
            throws NTLMException;


}
