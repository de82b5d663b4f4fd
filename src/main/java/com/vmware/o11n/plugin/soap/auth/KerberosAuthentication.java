/*
 * Kerberos credentials for a SOAP host: a session mode, a username, a password kept as an
 * EncryptedString, and an SPN. The public constructor always sets the type to Negotiate.
 */
package com.vmware.o11n.plugin.soap.auth;

import org.apache.commons.lang.StringUtils;

public class KerberosAuthentication extends Authentication {
    private static final long serialVersionUID = 1L;
    public static final String AUTH_TYPE = "Negotiate";
    private String username;
    private EncryptedString password;
    private String SPN;

    /**
     * Protected so that a subclass can pass its own type; the super constructor rejects an empty
     * type or session mode.
     */
    protected KerberosAuthentication(String type, String sessionMode, String username, String password, String SPN) {
        super(type, sessionMode);
        this.username = username;
        this.password = new EncryptedString(password);
        this.SPN = SPN;
    }

    public KerberosAuthentication(String sessionMode, String username, String password, String SPN) {
        this(AUTH_TYPE, sessionMode, username, password, SPN);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password.getValue();
    }

    /**
     * Changes the existing EncryptedString in place, so a clone made through Authentication.clone,
     * which holds the same instance, also sees the new password.
     */
    public void setPassword(String password) {
        this.password.setValue(password);
    }

    /**
     * Index 0 is the session mode, 1 the username and 2 the decrypted password; the SPN is left
     * out.
     */
    public String[] getRawAuthProperties() {
        return new String[] { getSessionMode(), username, password.getValue() };
    }

    public String toString() {
        return super.toString() + (StringUtils.isEmpty(getUsername()) ? "" : ", Username: " + getUsername());
    }

    public String getSPN() {
        return SPN;
    }

    public void setSPN(String sPN) {
        SPN = sPN;
    }

}
