// Stand-in for the workflow server's checked error: a request the server refuses or cannot serve.
package ch.dunes.util;

public class DunesServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DunesServerException(String message) {
        super(message);
    }

    public DunesServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
