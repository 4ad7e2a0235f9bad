/*
 * Pass-through filtered enumeration that accepts every item unchanged, with a constructor adapting
 * an array through a list-backed Enumeration; the subclasses below each override one hook.
 */
package com.belbelio.libs.collection;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

class DefaultEnum extends FilteredEnumeration {
    public DefaultEnum(Enumeration e) {
        super(e);
    }
    public DefaultEnum(Object[] values) {
        this(asEnumeration(values));
    }

    protected boolean accept(Object item) { return true; }
    protected Object replace(Object item) { return item; }

    private static Enumeration asEnumeration(Object[] values) {
        return Collections.enumeration(Arrays.asList(values));
    }
}
