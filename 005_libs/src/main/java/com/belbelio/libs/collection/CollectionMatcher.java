/*
 * An EasyMock argument matcher that compares maps and collections element by element, recursing
 * into nested maps, collections and map entries, and falls back to the array matching it extends
 * for anything else. Maps are turned into their entry sets first, and argumentToString renders the
 * same shapes, so mismatch messages show nested structure.
 */
package com.belbelio.libs.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.easymock.internal.ArrayMatcher;

/**
 * Adapted from {@link ArrayMatcher}, except that this argument matcher can be
 * used to compare two {@link Map}s or two {@link Collection}s.
 */
public class CollectionMatcher extends ArrayMatcher {

    public boolean argumentMatches(Object expected, Object actual) {
        if (expected instanceof Map.Entry && actual instanceof Map.Entry) {
            // Map entries are matched by key and by value, each with this
            // matcher.
            return argumentMatches(((Map.Entry) expected).getKey(),
                            ((Map.Entry) actual).getKey())
                   &&
                   argumentMatches(((Map.Entry) expected).getValue(),
                            ((Map.Entry) actual).getValue());
        }
        // Each side is converted on its own, so a map can also match a list whose elements match
        // its entries in iteration order.
        if (expected instanceof Map) {
            expected = ((Map) expected).entrySet();
        }
        if (actual instanceof Map) {
            actual = ((Map) actual).entrySet();
        }
        // Elements are paired in iteration order, so order matters, hash-based maps and sets
        // included. Lengths must match too: for (1, 2) against (1, 2, 3) the loop ends after two
        // matches with one actual element left, so the result is false.
        if (expected instanceof Collection && actual instanceof Collection) {
            Iterator e = ((Collection) expected).iterator();
            Iterator a = ((Collection) actual).iterator();
            while (e.hasNext() && a.hasNext()) {
                if (!argumentMatches(e.next(), a.next())) {
                    return false;
                }
            }
            return !e.hasNext() && !a.hasNext();
        } else {
            return super.argumentMatches(expected, actual);
        }
    }

    /**
     * Entries print as {key=value} and collections as parenthesised, comma-separated lists, each
     * part rendered by this same method, so a list holding a one-entry map prints as
     * (({key=value})).
     */
    public String argumentToString(Object argument) {
        if (argument instanceof Map.Entry) {
            return "{"
                   + argumentToString(((Map.Entry) argument).getKey())
                   + "=" 
                   + argumentToString(((Map.Entry) argument).getValue())
                   + "}";
        }
        if (argument instanceof Map) {
            argument = ((Map) argument).entrySet();
        }
        if (argument instanceof Collection) {
            StringBuffer result = new StringBuffer("(");
            for (Iterator i = ((Collection) argument).iterator(); i.hasNext(); ) {
                result.append(argumentToString(i.next()));
                if (i.hasNext()) {
                    result.append(", ");
                }
            }
            result.append(')');
            return result.toString();
        } else {
            return super.argumentToString(argument);
        }
    }
}
