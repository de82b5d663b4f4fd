// Stand-in for the workflow server's workflow attribute: a named, typed variable with an optional value.
package ch.dunes.model;

import java.io.Serializable;

public class Attribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    private String description;
    private boolean readOnly;
    private String valueAsString;

    public Attribute(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getValueAsString() {
        return valueAsString;
    }

    /**
     * The value in its text form, e.g. a resource element URI.
     */
    public void setValueAsString(String valueAsString) {
        this.valueAsString = valueAsString;
    }
}
