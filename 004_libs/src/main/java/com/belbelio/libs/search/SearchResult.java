/*
 * Divides a total hit count into pages and keeps hit objects only for the requested page.
 */
package com.belbelio.libs.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResult {

	private int _hitCount;
	private int _pageSize;
	private List _pages;
	private Page _currentPage;

	
	public SearchResult(List hits, int hitCount, int pageSize, int pageIndex) {
		_hitCount = hitCount;
		_pageSize = pageSize;
		_pages = createPages(hits, hitCount, pageSize, pageIndex);
		// When any pages exist, pageIndex must be below the page count or get throws
		// IndexOutOfBoundsException.
		_currentPage = _pages.isEmpty() ? null : (Page) _pages.get(pageIndex);
	}

	public int getHitCount() {
		return _hitCount;
	}

	public int getPageSize() {
		return _pageSize;
	}

	public List getPages() {
		return Collections.unmodifiableList(_pages);
	}

	public Page getCurrentPage() {
		return _currentPage;
	}
	
	private List createPages(List hits, int hitCount, int pageSize, int pageIndex) {
		// Ceiling division: 25 hits at 10 per page give (25 + 9) / 10 = 3 pages. pageSize must not
		// be 0.
		int pageCount = (hitCount + pageSize - 1) / pageSize;
		List result = new ArrayList(pageCount);
		for (int i = 0; i < pageCount; i++) {
			// Pages other than the requested one carry null in place of hits.
			result.add(new Page(i, i == pageIndex ? hits : null));
		}
		return result;
	}

}
