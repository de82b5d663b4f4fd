// Stand-in for the workflow server's presentation element: the titled, described base of steps, groups and fields.
package ch.dunes.model.presentation;

import java.io.Serializable;

public abstract class PresentationElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
