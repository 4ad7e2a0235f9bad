/*
 * Orders maps by the value each holds under one sort key, for use wherever a Comparator of maps is
 * taken. A missing or null value, or a pair where neither value is Comparable, compares as equal
 * (0).
 */
package com.belbelio.libs.collection;

import java.util.Comparator;
import java.util.Map;

public class SortListOfMaps implements Comparator<Map<String, ?>> {

	private final String _sortKey;

	public SortListOfMaps(String sortKey) {
		_sortKey = sortKey;
	}
	public int compare(Map<String, ?> o1, Map<String, ?> o2){

		Object objectFromMap1 = o1.get(_sortKey);
		Object objectFromMap2 = o2.get(_sortKey);

		// a value of null is handled as "equal" to everything
		if(objectFromMap1 == null || objectFromMap2 == null) {
			return 0;
		} else {
			Comparable comparable = null;
			Comparable other = null;
			if(objectFromMap1 instanceof Comparable) {
				comparable = (Comparable) objectFromMap1;
				other = (Comparable) objectFromMap2;
			} else if(objectFromMap2 instanceof Comparable) {
				comparable = (Comparable) objectFromMap2;
				other = (Comparable) objectFromMap1;
			} else {
				// sorting doesn't work
				return 0;
			}

			// Values whose compareTo rejects the other's type, such as an Integer against a
			// String, also count as equal.
			try{
				// Two strings compare ignoring case, so "apple" sorts before "Banana".
				if (comparable instanceof String && other instanceof String) {
					return ((String)comparable).compareToIgnoreCase((String)other);
				} else {
					return comparable.compareTo(other);
				}
			} catch (ClassCastException e) {
				return 0;
			}
		}
	}
}
