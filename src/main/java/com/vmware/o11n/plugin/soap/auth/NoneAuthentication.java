package com.vmware.o11n.plugin.soap.auth;

/**
 * NOTE: Not to be used directly by plugins!
 */
public final class NoneAuthentication extends Authentication {

    private static final long serialVersionUID = 3562935471845341001L;

    public static final String AUTH_TYPE = "None";

    /**
     * Creates a new {@link Authentication} of type "None" without session information
     */
    public NoneAuthentication() {
        // No session mode is set, so getSessionMode returns null.
        super(AUTH_TYPE);
    }

    /**
     * No Properties are returned
     */
    public String[] getRawAuthProperties() {
        // Empty, so getRawAuthProperty returns null for every index.
        return new String[] {};
    }

    /**
     * Enforces a singleton Authentication Object
     */
    public Authentication clone() throws CloneNotSupportedException {
        // Returns the shared NONE instead of copying, so cloning any instance yields that single
        // object.
        return Authentication.NONE;
    }

}
