/*
 * Starts a stub CMS server, points a SesSearchEngine at the port getPort reports after start(0),
 * and gives the engine a TokenManager holding the same secret as the server. It then runs two
 * searches: a Contains condition that finds nothing, and a VQL statement the stub rejects. The
 * rejected search must raise a SearchException whose first error carries the stub's query-syntax
 * code. The finally block stops the server even when an assertion fails.
 */
package com.belbelio.libs.search.ses;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.search.SearchException;
import com.belbelio.libs.search.SearchQuery;
import com.belbelio.libs.search.config.operator.Contains;
import com.belbelio.libs.search.config.operator.VqlStatement;
import com.belbelio.stubs.cms.CmsSearch;
import com.belbelio.stubs.cms.CmsServer;

import junit.framework.TestCase;

public class SesSearchEngineTest extends TestCase {

    public void testEmptyAndFailingAnswers() throws Exception {
        CmsServer cms = new CmsServer();
        cms.setSecret("test-secret");
        cms.start(0);
        try {
            SesSearchEngine engine = new SesSearchEngine();
            engine.setHost("localhost");
            engine.setPort(cms.getPort());
            engine.setUser("editor");
            TokenManager tokens = new TokenManager();
            tokens.setSecret("test-secret");
            engine.setTokenManager(tokens);
            SearchQuery query = new SearchQuery();
            query.setCondition(new Contains("title", "zzz"));
            // A search with no matches must return a hit count of zero, not an error.
            assertEquals(0, engine.search(query).getHitCount());

            query.setCondition(new VqlStatement("title <NEAR> x"));
            try {
                engine.search(query);
                fail("failing answer accepted");
            } catch (SearchException e) {
                assertEquals(CmsSearch.CODE_QUERY_SYNTAX, e.getErrorStack().get(0).getStatusCode());
            }
        } finally {
            cms.stop();
        }
    }
}
