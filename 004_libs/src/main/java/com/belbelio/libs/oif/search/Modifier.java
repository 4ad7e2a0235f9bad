package com.belbelio.libs.oif.search;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * Defines a modifier used to modify a value used in a restriction. The
 * result of a modifier is always a string that directly replaces the value
 * tag in the restriction fragment.
 *
 * A Modifier has to be initiated with Spring.
 */
public class Modifier extends TypedComponent implements InitializingBean {

    private Map _enumValues;

    Map getValues() {
        return _enumValues;
    }

    public void setValues(Map values) {
        // Values are checked before they are stored, so an invalid map is never kept.
        checkValues(values);
        _enumValues = values;
    }

    public void afterPropertiesSet() throws IllegalStateException {
        if (getType() == null) {
            throw new IllegalStateException("Property type not set!");
        }
        // Types that support values need a value map; otherwise configuration fails.
        if (supportsValues() && _enumValues == null) {
            throw new IllegalStateException("Property values not set!");
        }
    }

}
