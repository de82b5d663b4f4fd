// Stand-in for the workflow server's workflow folder: the server files workflows under its id.
package ch.dunes.model.workflow;

import java.io.Serializable;

public class WorkflowCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public WorkflowCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
