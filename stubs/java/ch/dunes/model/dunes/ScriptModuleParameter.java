// Stand-in for the workflow server's script parameter: a named, typed input or output with a description.
package ch.dunes.model.dunes;

import java.io.Serializable;

public class ScriptModuleParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    private String description;

    public ScriptModuleParameter(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
