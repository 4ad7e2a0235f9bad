package com.belbelio.libs.collection;

import java.util.Comparator;
import java.util.Map;

public class SortListOfMaps implements Comparator<Map<String, ?>> {

	private final String _ftSortKey;

	public SortListOfMaps(String sortKey) {
		_ftSortKey = sortKey;
	}
	public int compare(Map<String, ?> o1, Map<String, ?> o2){

		Object objectFromMap1 = o1.get(_ftSortKey);
		Object objectFromMap2 = o2.get(_ftSortKey);

		// a value of null is handled as "equal" to everything
		if(objectFromMap1 == null || objectFromMap2 == null) {
			return 0;
		} else {
			Comparable comparator = null;
			Comparable comparat = null;
			// If only the second value is Comparable, the operands are swapped, so the result sign
			// is reversed relative to o1 and o2.
			if(objectFromMap1 instanceof Comparable) {
				comparator = (Comparable) objectFromMap1;
				comparat = (Comparable) objectFromMap2;
			} else if(objectFromMap2 instanceof Comparable) {
				comparator = (Comparable) objectFromMap2;
				comparat = (Comparable) objectFromMap1;
			} else {
				// sorting doesn't work
				return 0;
			}

			try{
				// Strings compare without regard to case; other Comparables use their natural
				// order.
				if (comparator instanceof String && comparat instanceof String) {
					return ((String)comparator).compareToIgnoreCase((String)comparat);
				} else {
					return comparator.compareTo(comparat);
				}
			} catch (ClassCastException e) {
				return 0;
			}
		}
	}
}
