package com.vmware.o11n.plugin.soap.auth;

import org.apache.commons.lang.StringUtils;

/**
 * A username plus an encrypted password. The type is "Basic" unless a subclass passes its own
 * through the protected constructor.
 */
public class HTTPBasicAuthentication extends Authentication {

    private static final long serialVersionUID = 1381823503239450767L;
    public static final String AUTH_TYPE = "Basic";

    private String username;
    private EncryptedString password;

    /**
     * Creates a {@link Authentication} for the given data
     * 
     * @param type
     *            The authentication type
     * @param sessionMode
     *            The sessionMode to use
     * @param username
     *            The username to use for the Authentication
     * @param password
     *            The password to use for the Authentication
     */
    protected HTTPBasicAuthentication(String type, String sessionMode, String username, String password) {
        // The super constructor requires a non-empty session mode. The username is not checked and
        // may be null.
        super(type, sessionMode);
        this.username = username;
        // The wrapper is created once. Later setPassword calls change this same instance rather
        // than replacing it.
        this.password = new EncryptedString(password);
    }

    public HTTPBasicAuthentication(String sessionMode, String username, String password) {
        this(AUTH_TYPE, sessionMode, username, password);
    }

    /**
     * Returns the current username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the decrypted password
     */
    public String getPassword() {
        return password.getValue();
    }

    /**
     * Encrypts and sets the password
     */
    public void setPassword(String password) {
        this.password.setValue(password);
    }

    /**
     * Returns the SessionMode, Username and Password <b>unencrypted</b>
     */
    public String[] getRawAuthProperties() {
        // The slot order is fixed: 0 session mode, 1 username, 2 plaintext password.
        // getRawAuthProperty reads by these positions.
        return new String[] { getSessionMode(), getUsername(), getPassword() };

    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The password is never included in the text.
        return super.toString() + (StringUtils.isEmpty(getUsername()) ? "" : ", Username: " + getUsername());
    }

}
