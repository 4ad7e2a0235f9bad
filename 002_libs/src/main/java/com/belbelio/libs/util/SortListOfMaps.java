package com.belbelio.libs.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Used to sort a List of maps on a given key.
 */
public class SortListOfMaps implements Comparator {

    /**
     * First sort key, used to sort the List
     */
    private Object firstSortKey = null;

    /**
     * Second sort key, used as second level sorting.
     * ("second to first")
     */
    private Object secondSortKey = null;


    public SortListOfMaps(Object sortKey) {
        firstSortKey = sortKey;
    }


    public SortListOfMaps(Object firstSortKey, Object secondSortKey) {
        this(firstSortKey);
        this.secondSortKey = secondSortKey;
    }


    public void sort(List list) {
        Collections.sort(list, this);
    }


    /**
    * Two-level sorting for Collections.sort() method.
    */
    public int compare(Object o1, Object o2) {
        int result = 0;

        Map map1 = (Map)o1;
        Map map2 = (Map)o2;

        if (firstSortKey != null) {
            result = compareMapsByKey(firstSortKey, map1, map2);
        }

        if (result == 0 && secondSortKey != null) {
            result = compareMapsByKey(secondSortKey, map1, map2);
        }

        return result;
    }


    /**
     * Compares the Objects associated with <code>key</code>
     * in map1 and map2 or string, String case is ignored.
     * If nothing can be done 0 is returned.
     */
    private int compareMapsByKey(Object key, Map map1, Map map2) {

        Object objectFromMap1= map1.get(key);
        Object objectFromMap2 = map2.get(key);

        // One object is null.
        // We can not assert if it is a string,
        // comparable or integer and so on.
        if (objectFromMap1 == null || objectFromMap2 == null) {
            // A missing value sorts before a present one; maps lacking the key keep their
            // relative order under the stable Collections.sort.
            if (objectFromMap1 == null && objectFromMap2 == null) {
                return 0;
            }
            return objectFromMap1 == null ? -1 : 1;
        }

        // check interfaces
        Comparable comparable = null;
        Comparable comparable2 = null;

        if (objectFromMap1 instanceof Comparable) {
            comparable = (Comparable)objectFromMap1;
            comparable2 = (Comparable)objectFromMap2;
        } else if (objectFromMap2 instanceof Comparable) {
            comparable = (Comparable)objectFromMap2;
            comparable2 = (Comparable)objectFromMap1;
        } else {
            // Could not found a valid comparable.
            return 0;
        }

        // Do not compare different types (Integer/Long, String/Date, Long/String)..
        try {
            if (comparable instanceof String && comparable2 instanceof String)
                return ((String)comparable).compareToIgnoreCase((String)comparable2);
            else
                return comparable.compareTo(comparable2);
        } catch (java.lang.ClassCastException ex) {
            return 0;
        }

    } // EO compareMapByKey
} // EO class
