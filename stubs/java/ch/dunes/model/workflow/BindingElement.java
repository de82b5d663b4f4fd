// Stand-in for the workflow server's binding: links an item's variable to a workflow parameter or attribute.
package ch.dunes.model.workflow;

import java.io.Serializable;

public class BindingElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String exportName;
    private final String type;
    private String description;

    /**
     * @param name       the variable name inside the item
     * @param exportName the workflow parameter or attribute it is bound to
     * @param type       the scripting type, e.g. "String"
     */
    public BindingElement(String name, String exportName, String type) {
        this.name = name;
        this.exportName = exportName;
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExportName() {
        return exportName;
    }
}
