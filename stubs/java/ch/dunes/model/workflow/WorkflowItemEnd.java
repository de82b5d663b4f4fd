// Stand-in for the workflow server's end item: ends the workflow normally (mode 0) or with an error (mode 1).
package ch.dunes.model.workflow;

public class WorkflowItemEnd extends WorkflowItem {

    private static final long serialVersionUID = 1L;

    private int endMode;

    public void setEndMode(int endMode) {
        this.endMode = endMode;
    }
}
