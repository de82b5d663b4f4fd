/*
 * Holds an operation's qualified name, its owning host and four parameter template trees: in/out
 * parameters and in/out headers, set through setters. Lookups and name listings walk those trees,
 * while createSOAPRequest and invoke hand off to SOAPRequest and the host. createSOAPRequest needs
 * both the in-parameter and in-header templates to be set, or it throws a NullPointerException.
 * The host is passed only the local name of the operation.
 */
package com.vmware.o11n.plugin.soap;

import com.vmware.o11n.plugin.soap.interceptors.SOAPInterceptor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An operation of a SOAP host with the templates of its in/out parameters and headers. Scripts
 * create a request from it and invoke it through its host.
 */
public class SOAPOperation {

    private final QName qualifiedName;

    /**
     * Not final: setHost can point a copy at another host object.
     */
    private SOAPHost host;

    private String soapAction;

    private QName inRootElement;

    /**
     * The root of the in-parameter tree. Its children are the operation's parameters, and its own
     * name and type name the request root.
     */
    private SOAPParameterTemplate inParamTemplate;

    private SOAPParameterTemplate outParamTemplate;

    private SOAPParameterTemplate inHeaderTemplate;

    private SOAPParameterTemplate outHeaderTemplate;

    public SOAPOperation(QName qualifiedName, SOAPHost host) {
        this.qualifiedName = qualifiedName;
        this.host = host;
    }

    /**
     * A copy that shares the templates, for another host object.
     */
    public SOAPOperation getCopy() {
        // The copy keeps this host until setHost is called. Changing a shared template also
        // changes it for the original.
        SOAPOperation copy = new SOAPOperation(qualifiedName, host);
        copy.soapAction = soapAction;
        copy.inRootElement = inRootElement;
        copy.inParamTemplate = inParamTemplate;
        copy.outParamTemplate = outParamTemplate;
        copy.inHeaderTemplate = inHeaderTemplate;
        copy.outHeaderTemplate = outHeaderTemplate;
        return copy;
    }

    public String getName() {
        // The namespace is dropped, so two operations that share a local name look the same to the
        // host.
        return qualifiedName.getLocalPart();
    }

    public QName getQualifiedName() {
        return qualifiedName;
    }

    public SOAPHost getHost() {
        return host;
    }

    public void setHost(SOAPHost host) {
        this.host = host;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public QName getInRootElement() {
        return inRootElement;
    }

    public void setInRootElement(QName inRootElement) {
        this.inRootElement = inRootElement;
    }

    public void setInParamTemplate(SOAPParameterTemplate inParamTemplate) {
        this.inParamTemplate = inParamTemplate;
    }

    public SOAPParameterTemplate getOutParamTemplate() {
        return outParamTemplate;
    }

    public void setOutParamTemplate(SOAPParameterTemplate outParamTemplate) {
        this.outParamTemplate = outParamTemplate;
    }

    public void setInHeaderTemplate(SOAPParameterTemplate inHeaderTemplate) {
        this.inHeaderTemplate = inHeaderTemplate;
    }

    public SOAPParameterTemplate getOutHeaderTemplate() {
        return outHeaderTemplate;
    }

    public void setOutHeaderTemplate(SOAPParameterTemplate outHeaderTemplate) {
        this.outHeaderTemplate = outHeaderTemplate;
    }

    /**
     * @param parameterName a flattened name such as "order.items[0].name"
     * @throws SOAPException if no in-parameter has that name
     */
    public SOAPParameterTemplate getInParameterTemplate(String parameterName) throws SOAPException {
        return findTemplate(inParamTemplate, parameterName);
    }

    public SOAPParameterTemplate getInHeaderTemplate(String headerName) throws SOAPException {
        return findTemplate(inHeaderTemplate, headerName);
    }

    /**
     * The flattened names of the in-parameters: arrays as "items[]", attributes as "name(attr)".
     */
    public List<String> getInParameters() {
        return flatten(inParamTemplate);
    }

    public List<String> getInHeaders() {
        return flatten(inHeaderTemplate);
    }

    public List<String> getOutParameters() {
        return flatten(outParamTemplate);
    }

    public List<String> getOutHeaders() {
        return flatten(outHeaderTemplate);
    }

    public SOAPRequest createSOAPRequest() {
        // Each root SOAPParameter starts empty and non-array, and is paired with its template,
        // which guides how it is filled.
        return new SOAPRequest(new SOAPParameter(inParamTemplate.getName(), inParamTemplate.getType(), false),
                inParamTemplate, new SOAPParameter(inHeaderTemplate.getName(), inHeaderTemplate.getType(), false),
                inHeaderTemplate);
    }

    public SOAPResponse invoke(SOAPRequest request) throws SOAPException {
        // The host resolves the operation by its local name only.
        return host.invoke(getName(), request);
    }

    public SOAPResponse invoke(SOAPRequest request, SOAPInterceptor interceptor) throws SOAPException {
        return host.invoke(getName(), request, interceptor);
    }

    private static SOAPParameterTemplate findTemplate(final SOAPParameterTemplate root, String name)
            throws SOAPException {
        // The anonymous finder only supplies the root; the path search itself is done in
        // getParameterEntity.
        EntityFinder finder = new EntityFinder() {
            @Override
            public ParameterEntity getRootParameter() {
                return root;
            }
        };
        // The cast holds because every node in this tree is a SOAPParameterTemplate.
        return (SOAPParameterTemplate) finder.getParameterEntity(name);
    }

    private static List<String> flatten(SOAPParameterTemplate root) {
        List<String> names = new ArrayList<String>();
        // An operation without, for example, header templates gets an empty list instead of an
        // exception.
        if (root != null) {
            // The empty prefix keeps top-level names free of a leading separator.
            flatten("", root, names);
        }
        return names;
    }

    /**
     * Lists each leaf and each attribute below the template. A recursive template is not
     * expanded again.
     */
    private static void flatten(String parentPath, SOAPParameterTemplate template, List<String> names) {
        // Only descendants are listed; the root element itself never appears in a name.
        for (ParameterEntity child : template.getChildren()) {
            SOAPParameterTemplate childTemplate = (SOAPParameterTemplate) child;
            if (childTemplate.isRecursive()) {
                // createCopy shares children, so a recursive type's tree contains cycles; skipping
                // recursive templates stops endless descent.
                continue;
            }
            // For example, parent "order" and array child "items" give "order.items[]". Separators
            // inside a name are escaped, so splitFlattenParamName restores the name.
            String path = parentPath + (parentPath.isEmpty() ? "" : SOAPConstants.PARAM_PATH_SEPARATOR)
                    + SOAPParamPathHelper.escapeParamName(childTemplate.getName())
                    + (childTemplate.isArrayType() ? "[]" : "");
            // Only leaves are listed as value names. A complex child appears only through its
            // attributes and its descendants.
            if (childTemplate.getChildrenTemplatesSize() == 0) {
                names.add(path);
            }
            for (String attributeName : childTemplate.getAttributes().keySet()) {
                // Attributes are listed on complex children too, for example "order(id)".
                names.add(path + "(" + attributeName + ")");
            }
            // The call also runs for leaves, where its loop has nothing to visit.
            flatten(path, childTemplate, names);
        }
    }
}
