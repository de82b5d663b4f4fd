// Stand-in for the server SDK's error raised when no unique id can be made.
package com.vmware.o11n.model.loader.project;

public class UUIDGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UUIDGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
