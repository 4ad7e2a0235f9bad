package com.belbelio.libs.i18n;

import java.util.List;
import java.util.Locale;

/**
 * A {@code LocalizedString} that always returns the same value, regardless of any parameters
 * that are passed to the {@code get()} and {@code isAvailable()} methods.
 *
 * Instances of this class can be compared with each other.
 */
public class FixedLocalizedString implements LocalizedString, Comparable {

    /**
     * Never null, as the constructor rejects null, so isEmpty, compareTo, equals and hashCode can
     * dereference it without a check.
     */
    private final String _value;

    /**
     * Creates a new LocalizedString.
     */
    public FixedLocalizedString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        _value = value;
    }

    /**
     * Returns the value of this string.
     */
    protected String getLocalizedString() {
        return _value;
    }

    /**
     * Returns the value set in the constructor.
     */
    public String get(Locale l) {
        // The locale is ignored; a null locale returns the same value.
        return getLocalizedString();
    }

    /**
     * Returns the value set in the constructor.
     */
    public String get(List locales) {
        return getLocalizedString();
    }

    /**
     * Returns the value set in the constructor.
     */
    public String get(Locale l, String d) {
        return getLocalizedString();
    }

    /**
     * Returns {@code true} if and only if the string provided to the constructor is empty.
     */
    public boolean isEmpty() {
        // Only the empty string counts as empty; a value of blanks is not empty.
        return _value.length() == 0;
    }

    /**
     * Always returns {@code true}.
     */
    public boolean isAvailable(Locale l) {
        return true;
    }

    /**
     * Always returns {@code true}.
     */
    public boolean isAvailable(List locales) {
        return true;
    }

    /**
     * Always returns {@code false}.
     */
    public boolean containsMarkup() {
        return false;
    }

    /**
     * Compares this string with the specified string. Both strings are compared according to
     * ascending alphabetical sorting, using {@code String.compareTo()}.
     * @throws ClassCastException if the specified object is not an instance of
     *   {@code FixedLocalizedString}
     */
    public int compareTo(Object o) {
        // A null argument makes the field access throw NullPointerException; any other type throws
        // ClassCastException.
        FixedLocalizedString other = (FixedLocalizedString) o;
        return this._value.compareTo(other._value);
    }

    /**
     * Equality uses only the value, consistent with compareTo returning 0 and with hashCode.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof FixedLocalizedString) {
            FixedLocalizedString that = (FixedLocalizedString) o;
            return this._value.equals(that._value);
        }
        return false;
    }

    public int hashCode() {
        return _value.hashCode();
    }
}
