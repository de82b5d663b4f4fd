// Stand-in for the workflow server's workflow content: the saved form of a workflow that the server stores.
package ch.dunes.model.workflow;

import java.io.Serializable;

public class WorkflowContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] content;

    /**
     * null until the workflow's saveContent has run.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
