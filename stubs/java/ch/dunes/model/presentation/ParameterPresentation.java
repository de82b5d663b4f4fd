// Stand-in for the workflow server's input form of a workflow: an ordered list of steps.
package ch.dunes.model.presentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParameterPresentation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<PresentationElement> elements = new ArrayList<PresentationElement>();

    public void addElement(PresentationElement element) {
        elements.add(element);
    }

    /**
     * The live list: changes made through it change the form.
     */
    public List<PresentationElement> getElements() {
        return elements;
    }
}
