package com.vmware.o11n.plugin.soap.scripting;

import ch.dunes.util.NoSuchPropertyException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reading a missing name creates and stores an empty nested parameter, so a chained read like
 * a.b.c builds the tree. Names of public methods declared on this class, such as getProperty,
 * still throw.
 */
public class DynamicInParameter extends DynamicOutParameter {

    /*
     * (non-Javadoc)
     *
     * @see ch.dunes.util.IPropertyBean#getProperty(java.lang.String)
     */
    @Override
    public Object getProperty(String name) throws NoSuchPropertyException {
        Object value;
        // according to the workflow accessing a not exiting property results in
        // a new property
        try {
            value = super.getProperty(name);
        } catch (NoSuchPropertyException e) {
            // protect declared public methods from being overwritten
            if (isPublicDeclaredMethod(name, this.getClass())) {
                throw e;
            }
            value = new DynamicInParameter();
            setProperty(name, value);
        }
        return value;
    }

    private static boolean isPublicDeclaredMethod(String name, Class<?> clazz) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())
                    && method.getName().equals(name)) return true;
        }
        return false;
    }

}
