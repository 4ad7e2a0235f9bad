/*
 * Yields only Integer items, unchanged; null and every other type are skipped.
 */
package com.belbelio.libs.collection;

import java.util.Enumeration;

class IntegerEnum extends DefaultEnum {
    public IntegerEnum(Enumeration e) {
        super(e);
    }
    public IntegerEnum(Object[] values) {
        super(values);
    }

    protected boolean accept(Object item) {
        return item instanceof Integer;
    }
}
