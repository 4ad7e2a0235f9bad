package com.belbelio.libs.collection;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator to sort a list of maps by the values stored under the key
 * <code>_sortKey</code> of this comparator. If the value is missing in
 * either map or cannot be compared, the two maps compare as equal.
 */
public class SortListOfMaps implements Comparator{

    private final String _sortKey;


    public SortListOfMaps(String sortKey) {
        super();
        _sortKey = sortKey;
    }


    public int compare(Object o1, Object o2) {
        return compareMapsByKey(_sortKey, (Map)o1, (Map)o2);
    }


    /**
     * Compares the values that both maps hold for the given key.
     */
    private static int compareMapsByKey(String key, Map map1, Map map2) {
        Object objectFromMap1 = map1.get(key);
        Object objectFromMap2 = map2.get(key);
        // if Object not available it cannot define a sorting orde, zero is returned.
        if (objectFromMap1 == null || objectFromMap2 == null) {
            return 0;
        }
        Comparable comparable;
        Comparable other;
        if (objectFromMap1 instanceof Comparable) {
            comparable = (Comparable)objectFromMap1;
            other = (Comparable)objectFromMap2;
        }
        else {
            // With only the second value comparable the operands are swapped, which inverts the
            // sign of the result for that pair.
            if (objectFromMap2 instanceof Comparable) {
                comparable = (Comparable)objectFromMap2;
                other = (Comparable)objectFromMap1;
            }
            else {
                // if both objects are not comparable no conclusion over their sort order can be made.
                return 0;
            }
        }
        try {
            // Strings compare case-insensitively, so "abc" and "ABC" are equal.
            if (comparable instanceof String && other instanceof String) {
                return ((String)comparable).compareToIgnoreCase((String)other);
            }
            else {
                return comparable.compareTo(other);
            }
        } catch (ClassCastException cce) {
            // if Comparable cannot compare the two objects no sorting conclusion can be made.
            return 0;
        }
    }
}
