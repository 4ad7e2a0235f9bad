/*
 * Wraps a non-null URI-like string and splits it by hand into internal path, query and fragment,
 * using the first ':', '?' and '#'. A value is internal if it starts with "internal:" or has no
 * colon at all. Equality and hash code use the exact string.
 */
package com.belbelio.libs.oif;

public class PseudoUri {

    private final String INTERNAL_PREFIX = "internal:";

    private final String _value;

    public PseudoUri(String inValue) {
        if (inValue == null) {
            throw new IllegalArgumentException("Uri string must not be null.");
        }
        _value = inValue;
    }

    public String getInternalPath() {
        String result = null;
        if (isInternal()) {
            result = _value;
            // Example: "internal:a/b?x=1#f" becomes "a/b?x=1#f" and is then cut at the '?' to
            // "a/b". A value with no colon, such as "a/b", keeps its whole text before any '?' or
            // '#'.
            int colon = result.indexOf(':');
            if (colon >= 0) {
                result = result.substring(colon + 1);
            }
            int hash = result.indexOf('#');
            int questionmark = result.indexOf('?');
            int endIndex = result.length();
            if (hash >= 0) {
                endIndex = hash;
            }
            // A '?' after the '#' belongs to the fragment, so only an earlier '?' shortens the
            // path: "p#f?q" gives "p".
            if (questionmark >= 0 && endIndex > questionmark) {
                endIndex = questionmark;
            }
            result = result.substring(0, endIndex);
        }
        return result;
    }

    public String getValue() {
        return _value;
    }

    public boolean isInternal() {
        return _value.startsWith(INTERNAL_PREFIX) || _value.indexOf(':') < 0;
    }

    public String getFragment() {
        String result = null;
        // Everything after the first '#' counts, so "p#" gives an empty string, not null.
        int hashIndex = _value.indexOf('#');
        if (hashIndex >= 0) {
            result = _value.substring(hashIndex + 1);
        }
        return result;
    }

    public String getQuery() {
        String result = null;
        int startIndex = _value.indexOf('?');
        int fragmentIndex = _value.indexOf('#');
        if (startIndex >= 0) {
            int endIndex = (fragmentIndex >= 0) ? fragmentIndex : _value.length();
            // If the first '?' lies after the '#' it is part of the fragment and the query is
            // null: "p#f?q" has none. "p?" gives an empty query.
            if (startIndex < endIndex) {
                result = _value.substring(startIndex + 1, endIndex);
            }
        }
        return result;
    }

    public String getValueWithoutFragment() {
        String result = _value;
        int hashIndex = _value.indexOf('#');
        if (hashIndex >= 0) {
            result = result.substring(0, hashIndex);
        }
        return result;
    }

    @Override
    public String toString() {
        return getValue();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof PseudoUri) && ((PseudoUri) o)._value.equals(_value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }
}
