package com.vmware.o11n.plugin.soap;

import java.util.regex.Pattern;

/**
 * 
 * This class holds all constants used by the SOAP plugin
 * 
 */
public final class SOAPConstants {

    /**
     * Holds static members only. The path separator expression splits on dots with no backslash
     * before them: "a.b\.c" becomes "a" and "b\.c". The array pattern must match a whole segment,
     * so "items[3]" qualifies, while "[3]", "items[-1]" and "items[3][4]" do not.
     */
    private SOAPConstants() {
    }

    /**
     * The symbol used to separate the operation name from the webservice name
     * so that operations with the same name in different WSDL files can be
     * uniquely identified
     */
    public static final String OPERATION_ID_SEPARATOR = ":";

    /**
     * The symbol used to separate the parameter path name,
     * e.g. used when dealing with nested SOAP structures will use the ".". If the "." appears as "\\." the symbol will be treaten as ".",
     * to treat "\\." as one symbol, the "\\." should be escaped with one more escape symbol.
     */
    public static final String PARAM_PATH_SEPARATOR = ".";

    /**
     * The escape symbol used in parameter path names.
     */
    public static final String PARAM_PATH_ESCAPE_SYMBOL = "\\";

    /**
     * The regular expression for dividing parameter path names to single parts. 
     */
    public static final String PARAM_PATH_SEPARATOR_EXPRESSION = "(?<!\\\\)\\.";

    /**
     * The regular expression used too find out if the entity that needs to be parsed is an array entity, e.g array[2]
     * 
     */
    public static final Pattern pattern = Pattern.compile("[a-zA-Z_0-9\\" + PARAM_PATH_SEPARATOR + "]+\\[{1}\\d+\\]{1}");

    /**
     * Exception is thrown and the validation message is this argument is null
     */
    public static final String EXCEPTION_ARGUMENT_NULL = "%s is null.";

    /**
     * Exception is thrown and the validation message is this argument is empty
     */
    public static final String EXCEPTION_ARGUMENT_EMPTY = "%s is empty.";

    /**
     * Exception is thrown and the validation message is this argument must be greater than 0
     */
    public static final String EXCEPTION_ARGUMENT_GT0 = "%s must be greater than 0.";

}
