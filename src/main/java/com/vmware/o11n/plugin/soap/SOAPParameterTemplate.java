package com.vmware.o11n.plugin.soap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a parameter as the WSDL's schema gives it: type, namespace, attributes, children in
 * schema order and the constraints on its value. The template tree guides the requests built
 * for an operation.
 */
public class SOAPParameterTemplate implements ParameterEntity {

    private String name;

    private String type;

    private final Namespace namespace;

    private final int orderIndex;

    private String templateId;

    private boolean arrayType;

    private boolean mandatory;

    private boolean recursive;

    private String defaultValue;

    private String fixedValue;

    private List<Object> predefinedValues;

    private Map<String, SOAPAttributeDescriptor> attributes = new LinkedHashMap<String, SOAPAttributeDescriptor>();

    private List<SOAPParameterTemplate> childTemplates = new ArrayList<SOAPParameterTemplate>();

    public SOAPParameterTemplate(String name, String type, Namespace namespace, int orderIndex) {
        this.name = name;
        this.type = type;
        this.namespace = namespace;
        this.orderIndex = orderIndex;
    }

    /**
     * A copy that shares the children and attributes of this template, so a recursive type can be
     * followed to any depth.
     */
    public SOAPParameterTemplate createCopy() {
        SOAPParameterTemplate copy = new SOAPParameterTemplate(name, type, namespace, orderIndex);
        copy.arrayType = arrayType;
        copy.mandatory = mandatory;
        copy.recursive = recursive;
        copy.defaultValue = defaultValue;
        copy.fixedValue = fixedValue;
        copy.predefinedValues = predefinedValues;
        copy.attributes = attributes;
        copy.childTemplates = childTemplates;
        return copy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    /**
     * The id is the template's path: the parent path and this template's name.
     */
    public void setTemplateId(String hostId, String operationName, String parentPath) {
        this.templateId = parentPath + SOAPConstants.PARAM_PATH_SEPARATOR + name;
    }

    public String getTemplateId() {
        return templateId;
    }

    public boolean isArrayType() {
        return arrayType;
    }

    public void setArrayType(boolean arrayType) {
        this.arrayType = arrayType;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * A recursive template stands for a type that is already being expanded above it.
     */
    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    public List<Object> getPredefinedValues() {
        return predefinedValues;
    }

    public void setPredefinedValues(List<Object> predefinedValues) {
        this.predefinedValues = predefinedValues;
    }

    public Map<String, SOAPAttributeDescriptor> getAttributes() {
        return attributes;
    }

    public void addAttribute(String attributeName, String attributeType, String attributeFixedValue) {
        attributes.put(attributeName, new SOAPAttributeDescriptor(attributeName, attributeType, attributeFixedValue));
    }

    public void addChildTemplate(SOAPParameterTemplate childTemplate) {
        childTemplates.add(childTemplate);
    }

    /**
     * @return the child template of that name, or null
     */
    public SOAPParameterTemplate getChildTemplate(String childName) {
        for (SOAPParameterTemplate childTemplate : childTemplates) {
            if (childTemplate.getName().equals(childName)) {
                return childTemplate;
            }
        }
        return null;
    }

    public int getChildrenTemplatesSize() {
        return childTemplates.size();
    }

    public List<ParameterEntity> getChildren() {
        return new ArrayList<ParameterEntity>(childTemplates);
    }
}
