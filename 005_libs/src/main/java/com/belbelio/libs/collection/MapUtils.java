package com.belbelio.libs.collection;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapUtils {

    /**
     * Creates a new map containing only entries of the given <code>map</code>
     * whose keys are contained in the <code>keys</code> list.
     */
    public static Map subMapWithKeys(Map map, Collection keys) {
        Map result = new HashMap();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = map.get(key);
            // containsKey is checked only for null values, so keys mapped to null are kept while
            // absent keys are left out.
            if (value != null || map.containsKey(key)) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Combines two lists with same size to one map. the values in the value
     * list must be combined with the associated keys specified in order in
     * the keys list.
     */
    public static Map mapWithValuesForKeys(final Collection values,
                                            final Collection keys) {

        // With duplicate keys the later value wins, so the result may hold fewer entries than the
        // lists.
        if (values.size() == keys.size()) {
            Map result = new HashMap();
            Iterator k = keys.iterator();
            Iterator v = values.iterator();
            while (k.hasNext()) {
                result.put(k.next(), v.next());
            }
            return result;
        }
        throw new InvalidParameterException("keys and values lists must have "
                                            + "the same size");
    }

    /**
     * Tansforms a list of keys as well as a list of value lists to a list of
     * maps with the same size as the first value list. Each map contains the
     * keys with values on the same index position from the corresponding value
     * list.
     */
    public static List listOfMapsForKeysAndListsOfValues(List keys, List valueLists) {
        // Returns the shared immutable empty list; callers must not add to it.
        if(keys.isEmpty() || valueLists.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List result = new ArrayList();
        List firstValueList = (List) valueLists.get(0);
        // The first value list fixes the number of maps; shorter value lists throw
        // IndexOutOfBoundsException, and there must be at least as many value lists as keys.
        int valuesLength = firstValueList.size();
        for (int index=0; index<valuesLength; index++) {
            Map element = new HashMap();
            for(int keyIndex=0; keyIndex<keys.size(); keyIndex++) {
                // Row index picks the element, key index picks the list: keys [a, b] and lists
                // [[1, 2], [3, 4]] give [{a=1, b=3}, {a=2, b=4}].
                element.put(keys.get(keyIndex), ((List)valueLists.get(keyIndex)).get(index));
            }
            result.add(element);
        }
        return result;
    }


    private MapUtils() {}

}
