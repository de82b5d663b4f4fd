/*
 * Rewrites a parameter name into a form that can be used as a scripting identifier. First, each
 * listed special character is replaced by an underscore-wrapped marker. Then the whole result is
 * looked up in a table of reserved and scripting-engine words, and a match is swapped for its
 * uppercase token. The two static tables are filled once in the static block and only read
 * afterwards.
 */
package com.vmware.o11n.plugin.soap.workflow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EscapeHelper {

    /**
     * Keys are regular expressions in which each symbol is backslash-escaped, so replaceAll
     * matches it literally; values are its replacement markers. The values contain only letters
     * and underscores, so no key can match inside a marker already inserted, and the unspecified
     * HashMap iteration order does not change the result.
     */
    private static final Map<String, String> ESCAPED_SYMBOLS = new HashMap<String, String>(
            20);

    /**
     * Keys are compared as whole names, exactly and case-sensitively, so "Function" or "forEach"
     * pass through unchanged. Keys that are put twice, such as "const" and "export", simply
     * overwrite the entry with the same value.
     */
    private static final Map<String, String> ESCAPED_WORDS = new HashMap<String, String>(
            100);

    static {
        // Register escaped special symbols
        ESCAPED_SYMBOLS.put("\\(", "_OP_");
        ESCAPED_SYMBOLS.put("\\)", "_CP_");
        ESCAPED_SYMBOLS.put("\\[", "_OB_");
        ESCAPED_SYMBOLS.put("\\]", "_CB_");
        ESCAPED_SYMBOLS.put("\\.", "_D_");
        ESCAPED_SYMBOLS.put("\\-", "_A_");
        ESCAPED_SYMBOLS.put("\\+", "_B_");
        ESCAPED_SYMBOLS.put("\\*", "_C_");
        ESCAPED_SYMBOLS.put("\\:", "_E_");
        ESCAPED_SYMBOLS.put("\\/", "_F_");
        ESCAPED_SYMBOLS.put("\\%", "_G_");
        ESCAPED_SYMBOLS.put("\\=", "_H_");
        ESCAPED_SYMBOLS.put("\\<", "_I_");
        ESCAPED_SYMBOLS.put("\\>", "_J_");
        ESCAPED_SYMBOLS.put("\\^", "_K_");
        ESCAPED_SYMBOLS.put("\\~", "_L_");
        ESCAPED_SYMBOLS.put("\\|", "_M_");
        ESCAPED_SYMBOLS.put("\\&", "_N_");
        ESCAPED_SYMBOLS.put("\\!", "_O_");
        // The Java literal "\\\\" is the regex \\, which matches a single backslash character.
        ESCAPED_SYMBOLS.put("\\\\", "_P_");

        // Register escaped words from Javascript
        ESCAPED_WORDS.put("function", "_FUNCTION_");
        ESCAPED_WORDS.put("break", "_BREAK_");
        ESCAPED_WORDS.put("const", "_CONST_");
        ESCAPED_WORDS.put("continue", "_CONTINUE_");
        ESCAPED_WORDS.put("delete", "_DELETE_");
        ESCAPED_WORDS.put("do", "_DO_");
        ESCAPED_WORDS.put("while", "_WHILE_");
        ESCAPED_WORDS.put("export", "_EXPORT_");
        ESCAPED_WORDS.put("for", "_FOR_");
        ESCAPED_WORDS.put("import", "_IMPORT_");
        ESCAPED_WORDS.put("in", "_IN_");
        ESCAPED_WORDS.put("instanceOf", "_INSTANCEOF_");
        ESCAPED_WORDS.put("label", "_LABEL_");
        ESCAPED_WORDS.put("let", "_LET_");
        ESCAPED_WORDS.put("new", "_NEW_");
        ESCAPED_WORDS.put("return", "_RETURN_");
        ESCAPED_WORDS.put("switch", "_SWITCH_");
        ESCAPED_WORDS.put("this", "_THIS_");
        ESCAPED_WORDS.put("throw", "_THROW_");
        ESCAPED_WORDS.put("try", "_TRY_");
        ESCAPED_WORDS.put("catch", "_CATCH_");
        ESCAPED_WORDS.put("typeof", "_TYPEOF_");
        ESCAPED_WORDS.put("var", "_VAR_");
        ESCAPED_WORDS.put("void", "_VOID_");
        ESCAPED_WORDS.put("with", "_WITH_");
        ESCAPED_WORDS.put("yield", "_YIELD_");

        ESCAPED_WORDS.put("abstract", "_ABSTRACT_");
        ESCAPED_WORDS.put("back_char_esc", "_BACK_CHAR_ESC_");
        ESCAPED_WORDS.put("back_char_literal", "_BACK_CHAR_LITERAL_");
        ESCAPED_WORDS.put("boolean", "_BOOLEAN_");
        ESCAPED_WORDS.put("byte", "_BYTE_");
        ESCAPED_WORDS.put("char", "_CHAR_");
        ESCAPED_WORDS.put("char_literal", "_CHAR_LITERAL_");
        ESCAPED_WORDS.put("class", "_CLASS_");
        ESCAPED_WORDS.put("_classResolver", "_CLASSRESOLVER_");
        ESCAPED_WORDS.put("const", "_CONST_");
        ESCAPED_WORDS.put("context", "_CONTEXT_");
        ESCAPED_WORDS.put("debugger", "_DEBUGGER_");
        ESCAPED_WORDS.put("dec_digits", "_DEC_DIGITS_");
        ESCAPED_WORDS.put("dec_flt", "_DEC_FLT_");
        ESCAPED_WORDS.put("default", "_DEFAULT_");
        ESCAPED_WORDS.put("digit", "_DIGIT_");
        ESCAPED_WORDS.put("double", "_DOUBLE_");
        ESCAPED_WORDS.put("dynamic_subscript", "_DYNAMIC_SUBSCRIPT_");
        ESCAPED_WORDS.put("enum", "_ENUM_");
        ESCAPED_WORDS.put("eof", "_EOF_");
        ESCAPED_WORDS.put("esc", "_ESC_");
        ESCAPED_WORDS.put("exponent", "_EXPONENT_");
        ESCAPED_WORDS.put("export", "_EXPORT_");
        ESCAPED_WORDS.put("false", "_FALSE_");
        ESCAPED_WORDS.put("final", "_FINAL_");
        ESCAPED_WORDS.put("flt_literal", "_FLT_LITERAL_");
        ESCAPED_WORDS.put("flt_suff", "_FLT_SUFF_");
        ESCAPED_WORDS.put("ident", "_IDENT_");
        ESCAPED_WORDS.put("implements", "_IMPLEMENTS_");
        ESCAPED_WORDS.put("int", "_INT_");
        ESCAPED_WORDS.put("int_literal", "_INT_LITERAL_");
        ESCAPED_WORDS.put("interface", "_INTERFACE_");
        ESCAPED_WORDS.put("_keepLastEvaluation", "_KEEPLASTEVALUATION_");
        ESCAPED_WORDS.put("_lastEvaluation", "_LASTEVALUATION_");
        ESCAPED_WORDS.put("letter", "_LETTER_");
        ESCAPED_WORDS.put("long", "_LONG_");
        ESCAPED_WORDS.put("_memberAccess", "_MEMBERACCESS_");
        ESCAPED_WORDS.put("native", "_NATIVE_");
        ESCAPED_WORDS.put("package", "_PACKAGE_");
        ESCAPED_WORDS.put("private", "_PRIVATE_");
        ESCAPED_WORDS.put("public", "_PUBLIC_");
        ESCAPED_WORDS.put("root", "_ROOT_");
        ESCAPED_WORDS.put("short", "_SHORT_");
        ESCAPED_WORDS.put("static", "_STATIC_");
        ESCAPED_WORDS.put("string_esc", "_STRING_ESC_");
        ESCAPED_WORDS.put("string_literal", "_STRING_LITERAL_");
        ESCAPED_WORDS.put("synchronized", "_SYNCHRONIZED_");
        ESCAPED_WORDS.put("_traceEvaluations", "_TRACEEVALUATIONS_");
        ESCAPED_WORDS.put("true", "_TRUE_");
        ESCAPED_WORDS.put("_typeConverter", "_TYPECONVERTER_");
        ESCAPED_WORDS.put("volatil", "_VOLATIL_");
        ESCAPED_WORDS.put("WithinBackCharLiteral", "_WITHINBACKCHARLITERAL_");
        ESCAPED_WORDS.put("WithinCharLiteral", "_WITHINCHARLITERAL_");
        ESCAPED_WORDS.put("WithinStringLiteral", "_WITHINSTRINGLITERAL_");
    }

    private EscapeHelper() {

    }

    /**
     * Example: "a.b-c" becomes "a_D_b_A_c" and matches no word; "for" has no symbols and maps to
     * "_FOR_"; "x.for" becomes "x_D_for" and is returned unchanged because only the whole name is
     * looked up. A null argument throws NullPointerException at the first replaceAll call.
     */
    public static String formatParameterName(String parameterName) {
        // This method replaces all invalid symbols with natural text

        String escapedParameter = parameterName;
        for (Map.Entry<String, String> entry : ESCAPED_SYMBOLS.entrySet()) {
            escapedParameter = escapedParameter.replaceAll(entry.getKey(),
                    entry.getValue());
        }

        // The word lookup runs after symbol replacement, so it sees the rewritten name rather than
        // the input.
        String escapedWord = ESCAPED_WORDS.get(escapedParameter);
        if (escapedWord != null) {
            return escapedWord;
        }

        return escapedParameter;
    }

    /**
     * Iterates over the replacement tokens, such as "_FOR_", not over the original words, in
     * unspecified HashMap order. The iterator is backed by the shared static map, so calling
     * remove on it deletes that entry for every later caller.
     */
    public static Iterator<String> getEscapedWordsIterator() {
        return ESCAPED_WORDS.values().iterator();
    }

}
