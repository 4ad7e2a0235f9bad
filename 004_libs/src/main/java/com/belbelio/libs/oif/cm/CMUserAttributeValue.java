package com.belbelio.libs.oif.cm;

/**
 * The value of one external user attribute as read with a user; multienum values are joined
 * with ", ".
 */
public class CMUserAttributeValue {

    private final String _name;
    private final String _value;

    /**
     * Package-private, so only code in this package creates these values.
     */
    CMUserAttributeValue(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

}
