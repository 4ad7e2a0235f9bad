/*
 * Runs AdvancedCmSearchEngine against a CMS server on a free port. The engine signs in as root
 * with a TokenManager that shares the server's secret. It runs one title query at page size 2,
 * first at page index 0 and then at index 1. It then runs a query that matches nothing.
 */
package com.belbelio.libs.search.cm;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.search.SearchQuery;
import com.belbelio.libs.search.SearchResult;
import com.belbelio.libs.search.config.ResultField;
import com.belbelio.libs.search.config.operator.Contains;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Collections;

import junit.framework.TestCase;

public class AdvancedCmSearchEngineTest extends TestCase {

    public void testPagesAndEmptyResult() throws Exception {
        CmsServer cms = new CmsServer();
        // The server and the TokenManager are given the same secret so the engine's token is
        // accepted.
        cms.setSecret("test-secret");
        cms.start(0);
        try {
            AdvancedCmSearchEngine engine = new AdvancedCmSearchEngine();
            engine.setHost("localhost");
            engine.setPort(cms.getPort());
            engine.setUser("root");
            TokenManager tokens = new TokenManager();
            tokens.setSecret("test-secret");
            engine.setTokenManager(tokens);
            SearchQuery query = new SearchQuery();
            query.setCondition(new Contains("title", "O"));
            query.setResultFields(Collections.singleton(new ResultField("title", null, null, null)));
            // With three titles containing "O" and two hits per page, the result has 2 pages.
            query.setPageSize(2);

            SearchResult first = engine.search(query);
            assertEquals(3, first.getHitCount());
            assertEquals(2, first.getPages().size());
            assertEquals("[Home, Logo]", com.belbelio.libs.search.SearchJobTest.titles(first));
            // Index 1 is page number 2 and holds only the third hit.
            query.setPageIndex(1);
            SearchResult second = engine.search(query);
            assertEquals(2, second.getCurrentPage().getNumber());
            assertEquals("[About us]", com.belbelio.libs.search.SearchJobTest.titles(second));

            query.setCondition(new Contains("title", "zzz"));
            // A query with no hits gives a zero count and no current page.
            SearchResult empty = engine.search(query);
            assertEquals(0, empty.getHitCount());
            assertNull(empty.getCurrentPage());
        } finally {
            cms.stop();
        }
    }
}
