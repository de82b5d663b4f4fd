package com.vmware.o11n.plugin.soap.auth;

import org.apache.commons.lang.StringUtils;

/**
 * Username, encrypted password, domain and workstation, with type "NTLM". It does not extend the
 * Basic authentication, so callers that test for Basic first never
 * take an NTLM host for a Basic one.
 */
public class NTLMAuthentication extends Authentication {

    private static final long serialVersionUID = -2437128436455873024L;
    public static final String AUTH_TYPE = "NTLM";

    private String username;
    private EncryptedString password;
    private String domain;
    private String workstation;

    /**
     * Creates an NTLM authentication for the given data
     *
     * @param domain
     *            The NTLM domain of the user, may be null
     * @param workstation
     *            The workstation name sent to the server, may be null
     */
    public NTLMAuthentication(String sessionMode, String username, String password, String domain,
            String workstation) {
        super(AUTH_TYPE, sessionMode);
        this.username = username;
        this.password = new EncryptedString(password);
        this.domain = domain;
        this.workstation = workstation;
    }

    /**
     * Returns the current username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the decrypted password
     */
    public String getPassword() {
        return password.getValue();
    }

    /**
     * Returns the NTLM domain, empty (never null) when none is set: the HTTP client's NT
     * credentials refuse a null domain
     */
    public String getDomain() {
        return StringUtils.defaultString(domain);
    }

    /**
     * Returns the workstation name, empty (never null) when none is set: the HTTP client's NT
     * credentials refuse a null host
     */
    public String getWorkstation() {
        return StringUtils.defaultString(workstation);
    }

    /**
     * Returns the SessionMode, Username, Password <b>unencrypted</b>, Domain and Workstation
     */
    public String[] getRawAuthProperties() {
        // The first three slots are laid out as for Basic: 0 session mode, 1 username,
        // 2 plaintext password; then 3 domain and 4 workstation.
        return new String[] { getSessionMode(), getUsername(), getPassword(), getDomain(), getWorkstation() };
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The password is never included in the text.
        return super.toString() + (StringUtils.isEmpty(getUsername()) ? "" : ", Username: " + getUsername())
               + (StringUtils.isEmpty(getDomain()) ? "" : ", Domain: " + getDomain());
    }

}
