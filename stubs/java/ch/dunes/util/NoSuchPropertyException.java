// Stand-in for the workflow server's exception for a property name that a property bean does not have.
package ch.dunes.util;

public class NoSuchPropertyException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException() {
        super("No such property");
    }
}
