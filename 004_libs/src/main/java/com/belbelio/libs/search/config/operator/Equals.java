package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

/**
 * Defines a simple field value and value comparison operator.
 *
 * @see com.belbelio.libs.search.SearchEngine
 */
public class Equals extends FieldValueOperator implements Condition {
    /**
     * Private no-argument constructor for XStream; fields stay null until it fills them.
     */
    @SuppressWarnings("unused")
    private Equals() {
        // needed for xstream
    }
    
    /**
     * Creates a new field value equality condition.
     *
     * @param fieldName the name of the search field to test.
     * @param value     the value the field values must equal.
     * @throws IllegalArgumentException if <code>fieldName</code> is not a
     *                                  valid field name or if no value is
     *                                  given.
     */
    public Equals(String fieldName, String value) {
        super(fieldName, value);
    }

    /**
     * Renders as (field = `value`); the value is backquoted, unlike the double-quoted SUBSTRING
     * and STARTS forms.
     */
    public String renderForSes() {
        return new StringBuffer()
            .append("(")
            .append(_field)
            .append(" = `")
            .append(quoteForSes(_value))
            .append("`)")
            .toString();
    }
}
