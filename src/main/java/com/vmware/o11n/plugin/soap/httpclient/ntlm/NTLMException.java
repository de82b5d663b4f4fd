package com.vmware.o11n.plugin.soap.httpclient.ntlm;

/**
 * NTLM related exception.
 *
 */
public class NTLMException extends Exception {

    /**
     * Serial version uid for backwards compatibility.
     */
    private static final long serialVersionUID = 1346831371233641554L;

    /**
     * empty constructor.
     */
    public NTLMException() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public NTLMException(String message) {
        super(message);
    }

    /**
     * {@inheritDoc}
     */
    public NTLMException(String message, Throwable cause) {
        // Keeps the underlying cause, so the original failure shows in the stack trace.
        super(message, cause);
    }


}
