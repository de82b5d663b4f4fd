package com.vmware.o11n.plugin.soap;

import java.io.Serializable;

/**
 * An XML namespace, its prefix and URI, with which a parameter element is written.
 */
public class Namespace implements Serializable {

    private static final long serialVersionUID = -2265429384734930412L;

    private final String prefix;

    private final String namespaceURI;

    public Namespace(String prefix, String namespaceURI) {
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }
}
