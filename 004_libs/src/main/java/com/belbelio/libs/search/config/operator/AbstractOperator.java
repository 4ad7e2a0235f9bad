package com.belbelio.libs.search.config.operator;

/**
 * Base of the field value operators: renders values into the search server's query language.
 */
public abstract class AbstractOperator {

    /**
     * Escapes the characters that would end or escape a quoted term, the double quote, the
     * backquote and the backslash, with a backslash; e.g. a"b becomes a\"b. Wildcards stay as
     * they are.
     */
    protected static String quoteForSes(String value) {
        // Sized for the case without escapes; each escape adds one character and the buffer grows.
        // A null value throws a NullPointerException.
        StringBuffer buffer = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // E.g. a\b becomes a\\b and a`b becomes a\`b; * and ? are copied unchanged.
            if (c == '"' || c == '`' || c == '\\') {
                buffer.append('\\');
            }
            buffer.append(c);
        }
        return buffer.toString();
    }
}
