/*
 * Stores arbitrary named values in a HashMap and exposes them through the IPropertyBean contract:
 * setProperty puts or overwrites a key, getProperty reads it back and throws
 * NoSuchPropertyException when nothing is stored, and getType is not supported.
 */
package com.vmware.o11n.plugin.soap.scripting;

import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;

import java.util.HashMap;
import java.util.Map;

public class DynamicOutParameter implements IPropertyBean {

    private Map<String, Object> properties;

    public DynamicOutParameter() {
        this.properties = new HashMap<String, Object>();
    }

    /**
     * Returns the internal map of this property bean.
     *
     * @return the internal map.
     */
    @Override
    public HashMap<String, Object> getProperties() {
        // The cast always holds because the constructor is the only place that assigns the field,
        // and it assigns a HashMap; the live map is returned, so changes made through it show up
        // in getProperty.
        return (HashMap<String, Object>) properties;
    }

    /*
     * (non-javadoc)
     *
     * @see ch.dunes.util.IPropertyBean#getProperty(java.lang.String)
     */
    @Override
    public Object getProperty(String name) throws NoSuchPropertyException {
        Object value = properties.get(name);
        // A key explicitly set to null is reported the same way as a key that was never set.
        if (value == null) {
            throw new NoSuchPropertyException();
        }
        return value;
    }

    /*
     * (non-javadoc)
     *
     * @see ch.dunes.util.IPropertyBean#setProperty(java.lang.String, java.lang.Object)
     */
    @Override
    public void setProperty(String name, Object value) throws NoSuchPropertyException {
        properties.put(name, value);
    }

    /*
     * (non-javadoc)
     *
     * @see ch.dunes.util.IPropertyBean#getType()
     */
    @Override
    public String getType() {
        throw new UnsupportedOperationException();
    }
}
