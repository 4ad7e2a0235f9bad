package com.belbelio.libs.oif.search;

import com.belbelio.libs.bean.AbstractBean;

import java.util.Iterator;
import java.util.Map;

/**
 * A search component with a type out of {@link SearchConstants#VALID_FIELD_TYPES}; components of
 * the types enum and multienum offer a map of values (value name to title).
 */
public abstract class TypedComponent extends AbstractBean implements SearchComponent {

    private String _type;

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    /**
     * @return the possible values (name to title), or null if there are none
     */
    abstract Map getValues();

    /**
     * Only enum-like components choose their value out of a map of values.
     */
    boolean supportsValues() {
        // A null or other type gives false, so no value map is offered.
        return "enum".equals(_type) || "multienum".equals(_type);
    }

    /**
     * Checks that the values map names (strings) to titles.
     */
    void checkValues(Map values) {
        // An empty map passes; only a null map is refused.
        if (values == null) {
            throw new IllegalArgumentException("Values must not be null!");
        }
        for (Iterator i = values.keySet().iterator(); i.hasNext();) {
            // Only the names are checked; the titles may be of any type, even null.
            if (!(i.next() instanceof String)) {
                throw new IllegalArgumentException("Value names have to be strings!");
            }
        }
    }

}
