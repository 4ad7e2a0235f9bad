/*
 * Keeps the last search of a select page in the session so that it can be shown again when the
 * page is opened later. saveSearch stores the search text and the results, restoreSearch puts the
 * text back into the top-level view and returns the results, and clearSavedSearch removes them.
 * All three use one session key per concrete class.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.SessionData;

import java.util.List;
import java.util.Map;

/**
 * SelectPage fuer einfache Auswahlseiten mit Suchfunktionalit\u00e4t, die nur das
 * Feld searchString unterst\u00fctzen"
 * 
 */
public abstract class SimpleSelectPage extends SelectPage {

	protected void saveSearch(Map dataSource, List results) {
		String searchString = (String) dataSource
				.get(SearchFormView.KEY_SEARCH_TEXT);
		SessionData sessionData = getSessionData();
		Search search;
		// Null or empty results replace any earlier entry with null, so restoreSearch then finds
		// nothing.
		if (results != null && results.size() != 0) {
			search = new Search(searchString, results);
		} else {
			search = null;
		}
		sessionData.put(getSearchSessionKey(), search);
	}

	protected List restoreSearch() {
		SessionData sessionData = getSessionData();
		Search search = (Search) sessionData.get(getSearchSessionKey());
		if (search != null) {
			setToTopLevelView(SearchFormView.KEY_SEARCH_TEXT,
					search.searchString);
			return search.searchResults;
		} else {
			return null;
		}
	}

	protected void clearSavedSearch() {
		SessionData sessionData = getSessionData();
		sessionData.remove(getSearchSessionKey());
	}

	private String getSearchSessionKey() {
		// A subclass p.FooPage gets the key p.FooPage_Search, so different select pages keep
		// separate searches.
		return getClass().getName() + "_Search";
	}

	static class Search {
		String searchString;
		List searchResults;

		Search(String searchString, List searchResults) {
			this.searchString = searchString;
			this.searchResults = searchResults;
		}
	}
}
