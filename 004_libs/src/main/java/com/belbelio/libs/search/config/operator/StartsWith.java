package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

/**
 * Defines a basic field value based <code>STARTS</code> comparison operator.
 *
 * @see com.belbelio.libs.search.SearchEngine
 */
public class StartsWith extends FieldValueOperator implements Condition {
    /**
     * Private no-argument constructor for XStream; fields stay null until it fills them.
     */
    @SuppressWarnings("unused")
    private StartsWith() {
        // needed for xstream
    }

    /**
     * Creates a new field value based search condition testing for prefixes.
     *
     * @param fieldName the name of the search field to test.
     * @param value     the value which field values must start with.
     * @throws IllegalArgumentException if <code>fieldName</code> is not
     *                                  a valid field name or if no value is
     *                                  given.
     */
    public StartsWith(String fieldName, String value) {
        super(fieldName, value);
    }

    /**
     * Renders as (field <STARTS> "value"), with the value escaped by quoteForSes before it goes
     * inside the double quotes.
     */
    public String renderForSes() {
        return new StringBuffer()
            .append('(')
            .append(_field)
            .append(" <STARTS> \"")
            .append(quoteForSes(_value))
            .append("\")")
            .toString();
    }
}
