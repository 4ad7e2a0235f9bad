package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

/**
 * Defines a field value based <code>SUBSTRING</code> comparison operator.
 */
public class Contains extends FieldValueOperator implements Condition {
    /**
     * Private no-argument constructor used when XStream rebuilds the object; it leaves _field and
     * _value null.
     */
    @SuppressWarnings("unused")
    private Contains() {
        // needed for xstream
    }

    /**
     * Creates a new field value based search condition testing for
     * substrings.
     *
     * @param fieldName the name of the search field to test.
     * @param value     the value which field values must contain.
     * @throws IllegalArgumentException if <code>fieldName</code> is not
     *                                  a valid field name or if no value is
     *                                  given.
     */
    public Contains(String fieldName, String value) {
        super(fieldName, value);
    }

    /**
     * Renders as (field <SUBSTRING> "value"), with the value escaped by quoteForSes before it goes
     * inside the double quotes.
     */
    public String renderForSes() {
        return new StringBuffer()
            .append('(')
            .append(_field)
            .append(" <SUBSTRING> \"")
            .append(quoteForSes(_value))
            .append("\")")
            .toString();
    }
}
