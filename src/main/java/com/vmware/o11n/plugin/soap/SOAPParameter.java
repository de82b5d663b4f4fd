package com.vmware.o11n.plugin.soap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a request or response parameter tree: its value, attributes and children, in
 * document order.
 */
public class SOAPParameter implements ParameterEntity {

    private final String name;

    private final String type;

    private final boolean arrayType;

    private Namespace namespace;

    private Object value;

    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    private final List<SOAPParameter> parameters = new ArrayList<SOAPParameter>();

    public SOAPParameter(String name, String type, boolean arrayType) {
        this.name = name;
        this.type = type;
        this.arrayType = arrayType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isArrayType() {
        return arrayType;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void addAttribute(String attributeName, Object attributeValue) {
        attributes.put(attributeName, attributeValue);
    }

    /**
     * The live list of children, never null.
     */
    public List<SOAPParameter> getParameters() {
        return parameters;
    }

    public List<ParameterEntity> getChildren() {
        return new ArrayList<ParameterEntity>(parameters);
    }

    /**
     * A parameter with children is written and read as nested elements, any other one as a value.
     */
    public boolean isComplex() {
        return !parameters.isEmpty();
    }

    public void addParameter(SOAPParameter parameter) {
        parameters.add(parameter);
    }

    /**
     * Inserts a new child at the given position, holding the given default value.
     */
    public SOAPParameter addInParameter(String paramName, String paramType, Namespace paramNamespace,
            Object defaultValue, int position) {
        SOAPParameter parameter = new SOAPParameter(paramName, paramType, false);
        parameter.namespace = paramNamespace;
        parameter.value = defaultValue;
        parameters.add(position, parameter);
        return parameter;
    }
}
