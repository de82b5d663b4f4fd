// Stand-in for the workflow server's resource element category: a named folder of resource elements.
package ch.dunes.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The id is null until the server inserts the category. A category read from the server carries
 * the elements it held at that moment; a local, unsaved one has none.
 */
public class ResourceElementCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private ResourceElementCategory parentResourceElementCategory;
    private List<ResourceElement> resourceElements = new ArrayList<ResourceElement>();

    public ResourceElementCategory(String id, String name) {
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

    public ResourceElementCategory getParentResourceElementCategory() {
        return parentResourceElementCategory;
    }

    public void setParentResourceElementCategory(ResourceElementCategory parentResourceElementCategory) {
        this.parentResourceElementCategory = parentResourceElementCategory;
    }

    public List<ResourceElement> getResourceElements() {
        return resourceElements;
    }

    public void setResourceElements(List<ResourceElement> resourceElements) {
        this.resourceElements = resourceElements;
    }
}
