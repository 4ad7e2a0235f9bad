/*
 * Checks the paging arithmetic of SearchQuery and SearchResult. It covers the start index for a
 * page index, the page count for a total, and the one-based number and hits of the current page.
 * It also checks the empty result.
 */
package com.belbelio.libs.search;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class SearchResultPagingTest extends TestCase {

    public void testPagesAndCurrentPage() {
        SearchQuery query = new SearchQuery();
        query.setPageIndex(2);
        // With the default page size of 10, page index 2 starts at hit 20.
        assertEquals(20, query.getStartIndex());

        List hits = Arrays.asList(new Object[] { "h21", "h22", "h23", "h24", "h25" });
        // Five hits from a total of 25 at 10 per page, at index 2. That gives ceil(25/10) = 3
        // pages, and the current page is number 3 because numbers count from one.
        SearchResult result = new SearchResult(hits, 25, 10, 2);
        assertEquals(3, result.getPages().size());
        assertEquals(3, result.getCurrentPage().getNumber());
        assertEquals(hits, result.getCurrentPage().getHits());
        Page first = (Page) result.getPages().get(0);
        assertFalse(first.isCurrent());
        // Only the current page holds hits; asking another page for them throws.
        try {
            first.getHits();
            fail("hits of a page that is not current");
        } catch (UnsupportedOperationException expected) {
        }
        // A total of 20 fills exactly 2 pages with no partial third page.
        assertEquals(2, new SearchResult(hits, 20, 10, 1).getPages().size());

        // A total of zero gives no pages and no current page.
        SearchResult empty = new SearchResult(Arrays.asList(new Object[0]), 0, 10, 0);
        assertTrue(empty.getPages().isEmpty());
        assertNull(empty.getCurrentPage());
    }
}
