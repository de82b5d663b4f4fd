// Stand-in for the workflow server's resource element: a named file with a MIME type, held in a category.
package ch.dunes.model.resource;

import java.io.Serializable;

/**
 * The id is null until the server inserts the element and assigns one.
 */
public class ResourceElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String mimeType;
    private long contentSize;
    private ResourceElementCategory resourceElementCategory;
    // never null, so callers can set the bytes on any element
    private ResourceElementContent resourceElementContent = new ResourceElementContent();

    public ResourceElement(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public ResourceElementCategory getResourceElementCategory() {
        return resourceElementCategory;
    }

    public void setResourceElementCategory(ResourceElementCategory resourceElementCategory) {
        this.resourceElementCategory = resourceElementCategory;
    }

    public ResourceElementContent getResourceElementContent() {
        return resourceElementContent;
    }

}
