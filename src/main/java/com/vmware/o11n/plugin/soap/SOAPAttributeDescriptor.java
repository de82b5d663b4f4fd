package com.vmware.o11n.plugin.soap;

/**
 * This class describes a SOAP attribute. SOAP attributes semantically equivalent to java class fields.<br>
 * Attributes could be of both primitive types i.e. (int, double, String) and complex types, such as customized object
 * 
 */
public class SOAPAttributeDescriptor {

    /**
     * Every field is final and set once, so a descriptor never changes after it is built.
     */
    private final String name;

    private final String type;
    /**
     * Null when the two-argument constructor is used.
     */
    private final String fixedValue;

    public SOAPAttributeDescriptor(final String name, final String type) {
        this(name, type, null);
    }

    /**
     * Instantiates a new soap attribute descriptor.
     * 
     * @param name - the name of the attribute, never {@code null}
     * @param type - the type of the attribute, never {@code null}
     * @param fixedValue - the fixed value of the attribute
     */
    public SOAPAttributeDescriptor(final String name, final String type, final String fixedValue) {
        this.name = name;
        this.type = type;
        this.fixedValue = fixedValue;
    }

    /**
     * The name of the attribute.
     * 
     * @return the name of the attribute
     */
    public String getName() {
        return name;
    }

    /**
     * The type of the attribute.
     * 
     * @return the type of the attribute
     */
    public String getType() {
        return type;
    }

    /**
     * The fixed value of the attribute.
     * 
     * @return the fixed value of the attribute
     */
    public String getFixedValue() {
        return fixedValue;
    }
}
