/*
 * Pairs a field with an operator and holds the value entered for it. The operator decides which
 * value type it accepts for the field, and setValue dispatches on the value's runtime class to
 * check it against that type. setFixed freezes the value.
 */
package com.belbelio.libs.oif.search;

import java.util.Date;
import java.util.Map;

/**
 * A part of a query combining a field, an operator and a value.
 */
public class QueryFragment {

    private final AbstractField _field;
    private final Operator _operator;
    private Object _value;
    /**
     * Once true, setValue always throws, and nothing clears the flag.
     */
    private boolean _fixed;

    QueryFragment(AbstractField field, Operator operator) {
        this._field = field;
        this._operator = operator;
    }

    public void setFixed() {
        this._fixed = true;
    }

    public AbstractField getField() {
        return _field;
    }

    public Operator getOperator() {
        return _operator;
    }

    public String getValueType() {
        return _operator.getValueType(_field);
    }

    public Map getValues() {
        return _operator.getValues(_field);
    }

    public void setValue(Object value) {
        if (_fixed) {
            throw new IllegalStateException(
                    "The value of a fixed fragment may not be changed!");
        }
        // Values of other classes leave the current value unchanged, while null clears it.
        if (value instanceof Date) {
            setValue((Date) value);
        } else if (value instanceof String) {
            setValue((String) value);
        } else if (value instanceof String[]) {
            setValue((String[]) value);
        } else if (value == null) {
            _value = null;
        }
    }

    private void setValue(Date value) {
        final String type = getValueType();
        if ("date".equals(type)) {
            this._value = value;
        } else {
            throw new IllegalArgumentException(
                    "Date is not a valid value for type " + type);
        }
    }

    private void setValue(String value) {
        final String type = getValueType();
        // Whitespace-only strings are stored as null, so the fragment counts as unset; for
        // example, "  abc " becomes "abc".
        value = value.trim();
        if ("string".equals(type)
                || "text".equals(type)
                || "enum".equals(type)) {
            if (value.length() == 0) {
                _value = null;
            } else {
                _value = value;
            }
        } else {
            throw new IllegalArgumentException(
                    "String is not a valid value for type " + type);
        }
    }

    private void setValue(String[] value) {
        final String type = getValueType();
        if ("multienum".equals(type)) {
            // An empty selection is stored as null, just as blank strings are.
            if (value.length == 0) {
                this._value = null;
            } else {
                this._value = value;
            }
        } else {
            throw new IllegalArgumentException(
                    "String[] is not a valid value for type " + type);
        }
    }

    public Object getValue() {
        return _value;
    }

    boolean isSet() {
        // A null value type means the operator takes no value, so the fragment counts as set even
        // without one.
        return getValueType() == null || getValue() != null;
    }

    public String toString() {
        return _field.getId() + "#" + _operator.getId() + ":" + _value;
    }

}
