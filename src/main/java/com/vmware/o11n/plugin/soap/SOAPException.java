package com.vmware.o11n.plugin.soap;

/**
 * The plug-in's own checked error: invalid input, a WSDL that does not load, a SOAP fault or a
 * failed call.
 */
public class SOAPException extends Exception {

    private static final long serialVersionUID = 4373436287335016217L;

    public SOAPException(String message) {
        super(message);
    }

    public SOAPException(String message, Throwable cause) {
        super(message, cause);
    }
}
