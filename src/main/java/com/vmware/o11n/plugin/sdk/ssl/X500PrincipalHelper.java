package com.vmware.o11n.plugin.sdk.ssl;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads the attributes of a distinguished name. Each getter gives the most specific value of its
 * attribute, or an empty string when the name has none.
 */
public class X500PrincipalHelper {
	private final List<Rdn> rdns;

	public X500PrincipalHelper(X500Principal principal) {
		try {
			rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException("Invalid distinguished name: " + principal, e);
		}
	}

	public String getCN() {
		return getValue("CN");
	}

	public String getO() {
		return getValue("O");
	}

	public String getOU() {
		return getValue("OU");
	}

	public String getC() {
		return getValue("C");
	}

	// LdapName lists the RDNs from the least specific one, so the search goes backwards.
	private String getValue(String type) {
		for (int i = rdns.size() - 1; i >= 0; i--) {
			if (rdns.get(i).getType().equalsIgnoreCase(type)) {
				return rdns.get(i).getValue().toString();
			}
		}
		return "";
	}
}
