// Stand-in for the workflow server's property bean: an object whose properties scripts read and write by name.
package ch.dunes.util;

import java.util.HashMap;

public interface IPropertyBean {

    Object getProperty(String name) throws NoSuchPropertyException;

    void setProperty(String name, Object value) throws NoSuchPropertyException;

    HashMap<String, Object> getProperties();

    /**
     * The scripting type of the bean, e.g. "SOAP:Host".
     */
    String getType();
}
