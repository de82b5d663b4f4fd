// Stand-in for the workflow server's workflow: parameters, attributes, items and form, saved into its content.
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.util.DunesServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The server stores only what saveContent last wrote into the content, so changes made after
 * the last saveContent are not inserted.
 */
public class Workflow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private String objectName;
    private String name;
    private String version;
    private String allowedOperations;
    private String description;
    private int startX;
    private int startY;
    private List<Attribute> attributes = new ArrayList<Attribute>();
    private List<ScriptModuleParameter> parameters = new ArrayList<ScriptModuleParameter>();
    private List<ScriptModuleParameter> outParameters = new ArrayList<ScriptModuleParameter>();
    private final List<WorkflowItem> items = new ArrayList<WorkflowItem>();
    private String rootItemName;
    private ParameterPresentation presentation;
    private WorkflowCategory workflowCategory;
    private WorkflowContent workflowContent;

    public Workflow(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void initWorkflowContent() {
        workflowContent = new WorkflowContent();
    }

    public WorkflowContent getWorkflowContent() {
        return workflowContent;
    }

    /**
     * Writes the whole workflow, serialized, into its content. The content's own bytes are
     * cleared first, so a saved workflow does not carry its previous save.
     */
    public void saveContent() throws RemoteException, DunesServerException {
        if (workflowContent == null) {
            throw new DunesServerException("The content of workflow '" + name + "' is not initialised");
        }
        workflowContent.setContent(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new DunesServerException("Cannot save the content of workflow '" + name + "'", e);
        }
        workflowContent.setContent(bytes.toByteArray());
    }

    /**
     * For example "workflow:name=generic".
     */
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Letters of the allowed operations, e.g. "vef".
     */
    public void setAllowedOperations(String allowedOperations) {
        this.allowedOperations = allowedOperations;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStartLocation(int x, int y) {
        this.startX = x;
        this.startY = y;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<Attribute> attributes) {
        this.attributes = new ArrayList<Attribute>(attributes);
    }

    public List<ScriptModuleParameter> getParameters() {
        return parameters;
    }

    public void setParameters(Collection<ScriptModuleParameter> parameters) {
        this.parameters = new ArrayList<ScriptModuleParameter>(parameters);
    }

    public List<ScriptModuleParameter> getOutParameters() {
        return outParameters;
    }

    public void setOutParameters(Collection<ScriptModuleParameter> outParameters) {
        this.outParameters = new ArrayList<ScriptModuleParameter>(outParameters);
    }

    /**
     * An item without a name is named "item" followed by its position, e.g. "item0".
     */
    public void insertWorkflowItem(WorkflowItem item) {
        if (item.getName() == null) {
            item.setName("item" + items.size());
        }
        items.add(item);
    }

    public void setRootItemName(String rootItemName) {
        this.rootItemName = rootItemName;
    }

    /**
     * The inserted item named by setRootItemName, or null if there is none.
     */
    public WorkflowItem getRootWorkflowItem() {
        for (WorkflowItem item : items) {
            if (item.getName().equals(rootItemName)) {
                return item;
            }
        }
        return null;
    }

    public ParameterPresentation getPresentation() {
        return presentation;
    }

    public void setPresentation(ParameterPresentation presentation) {
        this.presentation = presentation;
    }

    public WorkflowCategory getWorkflowCategory() {
        return workflowCategory;
    }

    public void setWorkflowCategory(WorkflowCategory workflowCategory) {
        this.workflowCategory = workflowCategory;
    }
}
