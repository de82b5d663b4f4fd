package com.vmware.o11n.plugin.soap.auth;

/**
 * Same fields and raw property layout as Basic. Only the type string "Digest" differs.
 */
public class HTTPDigestAuthentication extends HTTPBasicAuthentication {

    private static final long serialVersionUID = -5313819278661636536L;
    public static final String AUTH_TYPE = "Digest";

    /**
     * Creates a Digest Authentication for the given data
     * 
     * @param sessionMode
     *            The sessionMode to use
     * @param username
     *            The username to use for the Authentication
     * @param password
     *            The password to use for the Authentication
     */
    public HTTPDigestAuthentication(String sessionMode, String username, String password) {
        super(AUTH_TYPE, sessionMode, username, password);
    }

}
