// Stand-in for the workflow server's scripting task: runs a script, then goes to its out item, or its catch item on error.
package ch.dunes.model.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkflowItemTask extends WorkflowItem {

    private static final long serialVersionUID = 1L;

    private String scriptContent;
    private List<BindingElement> outBinding = new ArrayList<BindingElement>();
    private WorkflowItem outItem;
    private WorkflowItem catchItem;

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    public String getScriptContent() {
        return scriptContent;
    }

    public void setOutBinding(Collection<BindingElement> outBinding) {
        this.outBinding = new ArrayList<BindingElement>(outBinding);
    }

    public void setOutItem(WorkflowItem outItem) {
        this.outItem = outItem;
    }

    public void setCatchItem(WorkflowItem catchItem) {
        this.catchItem = catchItem;
    }
}
