package com.vmware.o11n.plugin.soap;

/**
 * Splits flattened parameter paths such as "a.b[1].c" into their segments and escapes the
 * separator inside single names.
 */
public final class SOAPParamPathHelper {

    private static final String ESCAPED_SEPARATOR = SOAPConstants.PARAM_PATH_ESCAPE_SYMBOL
            + SOAPConstants.PARAM_PATH_SEPARATOR;

    private SOAPParamPathHelper() {
    }

    /**
     * Splits on the separators that are not escaped, then unescapes each segment, so "a.b\.c"
     * gives "a" and "b.c".
     */
    public static String[] splitFlattenParamName(String paramName) {
        String[] entities = paramName.split(SOAPConstants.PARAM_PATH_SEPARATOR_EXPRESSION);
        for (int i = 0; i < entities.length; i++) {
            entities[i] = entities[i].replace(ESCAPED_SEPARATOR, SOAPConstants.PARAM_PATH_SEPARATOR);
        }
        return entities;
    }

    /**
     * Escapes the separator in a single name, so "b.c" gives "b\.c".
     */
    public static String escapeParamName(String name) {
        return name.replace(SOAPConstants.PARAM_PATH_SEPARATOR, ESCAPED_SEPARATOR);
    }
}
