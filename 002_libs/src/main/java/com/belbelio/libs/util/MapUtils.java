package com.belbelio.libs.util;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** This utility class provides static methods for maps.
 *
 *  It is used for
 *  - filtering and subsetting maps
 *  - transposing data structures
 */
public class MapUtils {

    /* Returns the subset of the given map for which keys exist in the
     * key list passed.
     * @return the hashmap with the intersection set
     */
    public static Map subMapWithKeys(Map map, List keys) {
        HashMap hash = new HashMap();
        // Checking the key set, rather than testing get for null, keeps keys whose value is null.
        Set keySet = map.keySet();

        // Keys in the list but absent from the map are skipped; repeated keys just overwrite the
        // same entry.
        for (Iterator i = keys.iterator(); i.hasNext();) {
            Object key = i.next();
            if (keySet.contains(key)) {
                Object value = map.get(key);
                hash.put(key, value);
            } // if contains
        } // for i

        return hash;

    } // subMapWithKeys()

    /** Removes all keys contained in the given list from the map passed.
     * The list passed must only contain keys.
     */
    public static void removeEntriesFromMap(Map map, List keys) {

        for (Iterator i = keys.iterator(); i.hasNext();) {
            Object key = i.next();
            // Keys that are not in the map are ignored.
            map.remove(key);
        } // for i
    } // removeEntriesFromMap()

    /** Returns a map with the given list of keys and the corresponding
     * values from the list of values passed. The lists must be of the
     * same length.
     */
    public static Map mapWithValuesForKeys(List values, List keys) {
        // Equal lengths are required; with duplicate keys the later value wins and the map ends up
        // with fewer entries.
        if (values.size() == keys.size()) {
            HashMap map = new HashMap();
            for (int i = 0; i < keys.size(); i++) {
                map.put(keys.get(i), values.get(i));
            }
            return map;
        } else {
            // InvalidParameterException is a subclass of IllegalArgumentException, so callers can
            // catch either.
            throw new InvalidParameterException(
                            "keys and values lists must have the same size");
        } // if values.size == keys.size
    }

    /** Returns a map with one value-key pair.
     */
    public static Map mapWithValueForKey(Object value, Object key) {
        final HashMap map = new HashMap();
        // The argument order is value, then key, the reverse of Map.put.
        map.put(key, value);
        return map;
    }

    /** Returns a list of maps of length valueLists[0].length, with each map
     * containing the keys from <CODE>keys</CODE> and corresponding values
     * from <CODE>valueLists[i]</CODE>.
     */
    public static List listOfMapsForKeysAndListsOfValues(List keys, List valueLists) {
        // Empty keys or empty valueLists both give an empty list before valueLists.get(0) could
        // fail.
        if (keys.isEmpty()) {
            return new Vector();
        } else if(valueLists.isEmpty()) {
            /*  assuming that len(valueLists) == len(keys)
             *
             * valuesArray = [
             *   [v11, v12, v13],
             *   [v21, v22, v23],
             *   ...
             *   [vN1, vN2, vN3]
             * ]
             */
            return new Vector();
        }

        List firstValueList = (List)valueLists.get(0);
        // The first value list decides how many maps are built; a shorter value list makes get
        // throw IndexOutOfBoundsException.
        int valuesLength = firstValueList.size();
        List result = new Vector(valuesLength);

        // for length of first item (n)
        for (int index=0; index<valuesLength; index++) {
            Map map = new HashMap();
            for (int keyIndex=0; keyIndex < keys.size(); keyIndex++) {
                // Each key is paired with the value list at the same index, so valueLists needs at
                // least as many lists as there are keys.
                map.put(keys.get(keyIndex), ((List)valueLists.get(keyIndex)).get(index));
            } // for keyIndex
            result.add(map);
        } // for index

        return result;
    }

    // prevent instantiation
    private MapUtils() {
    }
}
