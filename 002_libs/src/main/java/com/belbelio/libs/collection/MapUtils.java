package com.belbelio.libs.collection;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {
	/**
	 * creates a new map which includes a subset of a given map
	 *
	 * @param <K> key type
	 * @param <V> value type 
	 * @param map input map
	 * @param keys keys to be used for subset
	 * @return subset as a new map
	 */
	public static <K,V> Map<K,V> subMapWithKeys(Map<K, V> map, Collection<K> keys) {
		Map<K,V> result = new HashMap<K, V>();
		for (K key : keys) {
			V value = map.get(key);
			// a null value may mean the key is missing, so check the map
			if(value != null || map.containsKey(key)) {
				result.put(key, value);
			}
		}
		return result;
	}

	/**
	 * creates a new map
	 *
	 * @param <K> key type
	 * @param <V> value type
	 * @param values list of values
	 * @param keys list of keys
	 * @return map with values for keys
	 */
	public static <K,V> Map<K,V> mapWithValuesForKeys(
			Collection<V> values, Collection<K> keys) {
		// Values are paired with keys in iteration order; with unequal sizes nothing is built.
		if (values.size() == keys.size()) {
			Map<K,V> result = new HashMap<K, V>();
			Iterator<V> v = values.iterator();
			for(K k : keys) {
				// With duplicate keys the later value overwrites the earlier one.
				result.put(k, v.next());
			}
			return result;
		}
		throw new InvalidParameterException("keys and values " +
		"lists must have the same size");
	}

	/**
	 * Creates a list of maps from the given lists of keys and lists of values.
	 *
	 * @param <K> key type
	 * @param <V> type of values
	 * @param keys list of keys
	 * @param valueLists each element in this list uses a list with the same
	 * index in the keys list for it's keys. If <code>valueLists.size()</code>
	 * is not equal <code>keys.size()</code> the result is undefined.<br> All
	 * elements of this list must have the same size!
	 *
	 * @return list of hashmaps, one per index of the value lists
	 *
	 * @throws NullPointerException if {@code keys} or {@code valueLists} is null
	 */
	public static <K,V> List<Map<K,V>> listOfMapsForKeysAndListsOfValues(
			List<K> keys, List<List<V>> valueLists) {
		// Empty keys or value lists give an immutable empty list.
		if (keys.isEmpty() || valueLists.isEmpty()) {
			return Collections.emptyList();
		}
		List<Map<K,V>> result = new ArrayList<Map<K,V>>();
		List<V> firstValueList = valueLists.get(0);
		// The row count comes from the first value list only; a shorter list later throws an index
		// exception.
		int valuesLength = firstValueList.size();
		for (int index = 0; index < valuesLength; index++) {
			Map<K,V> element = new HashMap<K, V>();
			for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
				// Key i takes its value from valueLists[i] at the current row, e.g. keys [a,b]
				// with lists [[1,2],[3,4]] give {a=1,b=3} and {a=2,b=4}.
				element.put(keys.get(keyIndex), valueLists.get(keyIndex).get(index));
			}
			result.add(element);
		}
		return result;
	}

	/**
	 * creates a readable view of a parameter map
	 *
	 * @param parameterMap contains object arrays and objects
	 *
	 * @return readable string representation
	 */
	public static String toString(Map<String, ? extends Object> parameterMap) {
		// Copying keeps insertion order and leaves the caller's map unchanged.
		Map<String, Object> result = new LinkedHashMap<String, Object>(parameterMap);
		for (Map.Entry<String, Object> entry : result.entrySet()) {
			// Arrays are wrapped as lists so toString shows their elements, not an array identity.
			if (entry.getValue() instanceof Object[]) {
				entry.setValue(Arrays.asList((Object[]) entry.getValue()));
			}
		}
		return result.toString();
	}

	//helper class
	private MapUtils() {
		// should never be instantiated
	}

}
