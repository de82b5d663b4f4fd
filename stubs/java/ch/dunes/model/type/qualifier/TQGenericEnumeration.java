// Stand-in for the workflow server's "genericEnumeration" type qualifier: restricts a value to a list.
package ch.dunes.model.type.qualifier;

import java.io.Serializable;

public class TQGenericEnumeration implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "genericEnumeration";

    public String getName() {
        return NAME;
    }
}
