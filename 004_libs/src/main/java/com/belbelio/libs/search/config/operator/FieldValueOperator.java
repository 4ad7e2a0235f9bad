package com.belbelio.libs.search.config.operator;

/**
 * Representation of a basic field value and value comparison operator.
 */
public abstract class FieldValueOperator extends AbstractOperator {
    protected String _field;
    protected String _value;

    protected FieldValueOperator() {}

    /**
     * Creates a new simple field value based search condition.
     *
     * @param fieldName the name of the search field to test.
     * @param value     the value to test the field values against.
     * @throws IllegalArgumentException if <code>fieldName</code> is not a
     *                                  valid field name or if no value is
     *                                  given.
     */
    public FieldValueOperator(String fieldName, String value) {
        // An empty value is allowed; only a null value is rejected.
        if (fieldName == null || fieldName.length() == 0) {
            throw new IllegalArgumentException(
                "field name must not be null or empty");
        }
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }

        _field = fieldName;
        _value = value;
    }

    /**
     * Returns the name of the field the search condition applies to.
     *
     * @return the field name.
     */
    public final String getField() {
        return _field;
    }

    /**
     * Returns the value the field values are compared to.
     *
     * @return the field comparison value.
     */
    public final String getValue() {
        return _value;
    }

    /**
     * Instances match only when they share the exact same runtime class, so Equals and Contains
     * with the same field and value differ.
     */
    public boolean equals(Object object) {
        if (!(object instanceof FieldValueOperator)
                || !getClass().equals(object.getClass())) {
            return false;
        }

        FieldValueOperator other = (FieldValueOperator)object;
        // Assumes both fields are non-null, which the checking constructor ensures. An instance
        // rebuilt without that constructor could throw NullPointerException here.
        return _field.equals(other._field) && _value.equals(other._value);
    }

    public int hashCode() {
        int hash = _field.hashCode();
        // Combines the field and value hashes with 29 as the multiplier, in step with equals.
        hash = 29 * hash + _value.hashCode();
        return hash;
    }
}
