// Stand-in for the workflow server's form field: shows one workflow input, with type qualifiers on its value.
package ch.dunes.model.presentation;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.TypeQualifierValue;

import java.util.ArrayList;
import java.util.List;

public class PresentationParameter extends PresentationElement {

    private static final long serialVersionUID = 1L;

    private ScriptModuleParameter parameter;
    private String parameterName;
    private final List<TypeQualifierValue> typeQualifierValues = new ArrayList<TypeQualifierValue>();

    public ScriptModuleParameter getParameter() {
        return parameter;
    }

    public void setParameter(ScriptModuleParameter parameter) {
        this.parameter = parameter;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public void addTypeQualifierValue(TypeQualifierValue typeQualifierValue) {
        typeQualifierValues.add(typeQualifierValue);
    }

    public List<TypeQualifierValue> getTypeQualifierValues() {
        return typeQualifierValues;
    }
}
