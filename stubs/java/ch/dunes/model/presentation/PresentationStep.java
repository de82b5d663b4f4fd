// Stand-in for the workflow server's form step: a titled page holding groups, in order.
package ch.dunes.model.presentation;

import java.util.ArrayList;
import java.util.List;

public class PresentationStep extends PresentationElement {

    private static final long serialVersionUID = 1L;

    private final List<PresentationElement> elements = new ArrayList<PresentationElement>();

    public void addElement(PresentationElement element) {
        elements.add(element);
    }

    public void insertElement(int index, PresentationElement element) {
        elements.add(index, element);
    }

    /**
     * The live list: changes made through it change the step.
     */
    public List<PresentationElement> getElements() {
        return elements;
    }
}
