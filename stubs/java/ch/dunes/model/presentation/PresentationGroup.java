// Stand-in for the workflow server's form group: a titled box holding parameter fields, in order.
package ch.dunes.model.presentation;

import java.util.ArrayList;
import java.util.List;

public class PresentationGroup extends PresentationElement {

    private static final long serialVersionUID = 1L;

    private final List<PresentationElement> elements = new ArrayList<PresentationElement>();

    public void addElement(PresentationElement element) {
        elements.add(element);
    }

    /**
     * The live list: changes made through it, including removal by its iterator, change the group.
     */
    public List<PresentationElement> getElements() {
        return elements;
    }
}
