package com.belbelio.libs.htmlgui;

import java.util.List;

/**
 * Sorting is done in place on the passed list; callers rely on the list being reordered, not on a
 * return value.
 */
public interface HasSorter {
	
	/**
	 * Sorts the given <code>List</code> according to the actual
	 * locale.
	 */
	public void sortAccordingToLocale(List list);
	
}
