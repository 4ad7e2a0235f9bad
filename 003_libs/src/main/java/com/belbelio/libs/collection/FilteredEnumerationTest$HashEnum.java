/*
 * Accepts every item but yields each item's hashCode boxed as an Integer, passing null through as
 * null.
 */
package com.belbelio.libs.collection;

import java.util.Enumeration;

class HashEnum extends DefaultEnum {
    public HashEnum(Enumeration e) {
        super(e);
    }
    public HashEnum(Object[] values) {
        super(values);
    }

    protected Object replace(Object item) {
        return item == null ? null : new Integer(item.hashCode());
    }
}
