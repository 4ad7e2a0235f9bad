/*
 * Wraps one search hit as a map from field name to string value, with raw or HTML-encoded access.
 */
package com.belbelio.libs.search;

import com.belbelio.libs.util.StringUtils;

import java.util.Map;

public class Hit {

    private Map _values;
    
    public Hit(Map values) {
        _values = values;
    }

    /**
     * Use this form when writing a value into HTML; getValue returns it unescaped.
     */
    public String get(String fieldName) {
        return StringUtils.encodeAsHtml(getValue(fieldName));
    }
    
    public String getValue(String fieldName) {
        return (String) _values.get(fieldName);
    }
    
    public String toString() {
        return "Hit[" + _values + "]";
    }
    
}
