// Stand-in for the workflow server's type qualifier value: a named constraint (mandatory, defaultValue, ...) on a field.
package ch.dunes.model.type;

import ch.dunes.model.type.qualifier.TQGenericEnumeration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A static value is fixed when the workflow is made, rather than computed when the form is shown.
 */
public class TypeQualifierValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    private final Object value;

    private TypeQualifierValue(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * For example ("mandatory", "boolean", "true") or ("defaultValue", "String", "abc").
     */
    public static TypeQualifierValue createStaticTypeQualifierValue(String name, String type, String value) {
        return new TypeQualifierValue(name, type, value);
    }

    /**
     * The enumeration's allowed values, in order; the list is copied.
     */
    public static TypeQualifierValue createStaticTypeQualifierValue(TQGenericEnumeration qualifier, List<String> values) {
        return new TypeQualifierValue(qualifier.getName(), "Array/String", new ArrayList<String>(values));
    }
}
