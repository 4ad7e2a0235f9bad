package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

/**
 * Defines a field value based <code>WILDCARD</code> comparison operator.
 *
 * @see com.belbelio.libs.search.SearchEngine
 */
public class ContainsMatch extends FieldValueOperator implements Condition {

    @SuppressWarnings("unused")
    private ContainsMatch() {
        // needed for xstream
    }

    /**
     * Creates a new field value based search condition testing for containing
     * wildcard matches.
     * 
     * @param fieldName
     *            the name of the search field to test.
     * @param value
     *            the value to match the field values against. The
     *            <code>value</code> may contain wildcards.
     * @throws IllegalArgumentException
     *             if <code>fieldName</code> is not a valid field name or if no
     *             value is given.
     */
    public ContainsMatch(String fieldName, String value) {
        super(fieldName, value);
    }

    /**
     * For field f and value "ab cd" this gives (<PHRASE>(<WILDCARD> `ab`, <WILDCARD> `cd`) <IN>
     * f).
     */
    public String renderForSes() {
        // Escaping happens before the split, so the words come from the escaped text. Runs of
        // whitespace give empty strings, which are skipped below.
        String[] words = quoteForSes(_value).split("\\s");
        StringBuffer expression = new StringBuffer();
        expression.append("(<PHRASE>(");
        boolean firstWord = true;
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 0) {
                expression.append(firstWord ? "" : ", ");
                expression.append("<WILDCARD> `");
                expression.append(words[i]);
                expression.append("`");
                firstWord = false;
            }
        }
        // A blank value yields no words, so an empty backquoted term keeps the PHRASE group well
        // formed.
        if (firstWord) {
            expression.append("``");
        }
        expression.append(") <IN> ").append(_field).append(")");
        
        return expression.toString();
    }
}
