/*
 * Wraps a plain string as a LocalizedString that returns the same text for any locale or locale
 * list and reports itself available everywhere. Equality, hashing and ordering use only the stored
 * value.
 */
package com.belbelio.libs.i18n;

import java.util.List;
import java.util.Locale;

/**
 * A fixed {@link LocalizedString} which can be used to wrap "normal" strings.
 */
public class FixedLocalizedString implements LocalizedString, Comparable {
    private final String _value;
    
    public FixedLocalizedString(String value) {
        // Rejecting null keeps _value non-null, which isEmpty, equals, hashCode and compareTo rely
        // on.
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        _value = value;
    }

    /**
     * Subclasses override this to change what both get methods return while the value used for
     * equality stays the same.
     */
    protected String getLocalizedString() {
        return _value;
    }

    public String get(Locale locale) {
        return getLocalizedString();
    }

    public String get(List locales) {
        return getLocalizedString();
    }

    public boolean isEmpty() {
        return _value.length() == 0;
    }

    public boolean isAvailable(Locale locale) {
        return true;
    }

    public boolean isAvailable(List locales) {
        return true;
    }

    public boolean containsMarkup() {
        return false;
    }

    /**
     * Throws ClassCastException for any object that is not a FixedLocalizedString.
     */
    public int compareTo(Object o) {
        FixedLocalizedString other = (FixedLocalizedString) o;
        return _value.compareTo(other._value);
    }
    
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof FixedLocalizedString) {
            FixedLocalizedString that = (FixedLocalizedString) o;
            return _value.equals(that._value); 
        }
        return false;
    }
    
    public int hashCode() {
        return _value.hashCode();
    }
}
