// Stand-in for the workflow server's workflow item: a named, placed box of the schema, with its input bindings.
package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The name is given by Workflow.insertWorkflowItem when it is not set.
 */
public abstract class WorkflowItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    private int x;
    private int y;
    private String exceptionBindingName;
    private List<BindingElement> inBinding = new ArrayList<BindingElement>();

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The attribute that receives the error: the one thrown by this item, or, on an end item in
     * exception mode, the one the workflow ends with.
     */
    public void setExceptionBindingName(String exceptionBindingName) {
        this.exceptionBindingName = exceptionBindingName;
    }

    public void setInBinding(Collection<BindingElement> inBinding) {
        this.inBinding = new ArrayList<BindingElement>(inBinding);
    }

    public void addInBinding(BindingElement binding) {
        inBinding.add(binding);
    }

    public List<BindingElement> getInBinding() {
        return inBinding;
    }
}
