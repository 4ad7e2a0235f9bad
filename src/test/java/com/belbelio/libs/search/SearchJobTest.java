/*
 * Renders a Velocity template with a property map into a query configuration, copies that
 * configuration into a SearchQuery, and runs it through a TrackingWrapper around an SES engine
 * that talks to a local CmsServer. The test checks the hit count, paging and sort order, and that
 * each tracked search leaves one query log file holding the login and result count. It then writes
 * a parsed configuration back to XML and reads it again, and checks that an unknown condition
 * element is refused.
 */
package com.belbelio.libs.search;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.search.config.Configuration;
import com.belbelio.libs.search.config.Configurations;
import com.belbelio.libs.search.config.TemplateConfigBuilder;
import com.belbelio.libs.search.ses.SesSearchEngine;
import com.belbelio.stubs.cms.CmsServer;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;

/** A query configuration from a template, searched with the SES engine, tracked to a file. */
public class SearchJobTest extends TestCase {

    /**
     * $term, $prefix and $user come from the property map; Velocity treats a null $prefix as
     * false, so #if drops the starts-with part.
     */
    private static final String TEMPLATE = "<query>"
        + "<condition><or><contains><field>title</field><value>$term</value></contains>"
        + "#if($prefix)<starts-with><field>name</field><value>$prefix</value></starts-with>#end</or></condition>"
        + "<result-fields><field>title</field><field>name</field></result-fields>"
        + "<sort><criterion><field>title</field><descending/></criterion></sort>"
        + "<page-size>2</page-size><parser>explicit</parser>"
        + "<log><context>objects</context><query>$term</query><login>$user</login></log>"
        + "</query>";

    public void testConfiguredSearchIsTracked() throws Exception {
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        // Templates are read from Velocity's string repository, so the template is put there under
        // "query.vm" before getTemplate asks for that name.
        velocity.setProperty("resource.loader", "string");
        velocity.setProperty("string.resource.loader.class", StringResourceLoader.class.getName());
        velocity.init();
        StringResourceLoader.getRepository().putStringResource("query.vm", TEMPLATE);
        TemplateConfigBuilder builder = new TemplateConfigBuilder(velocity.getTemplate("query.vm"));
        Map properties = new HashMap();
        properties.put("term", "a&<b");
        properties.put("prefix", null);
        // With the prefix null, the or holds only the contains part, and the & and < of the term
        // reach the SES condition as given.
        assertEquals("((title <SUBSTRING> \"a&<b\"))", builder.build(properties).getCondition().renderForSes());
        properties.put("term", "o");
        properties.put("prefix", "ima");
        properties.put("user", "editor");
        Configuration config = builder.build(properties);

        // Each part of the configuration is copied over, the page size unboxed to an int.
        SearchQuery query = new SearchQuery();
        query.setCondition(config.getCondition());
        query.setResultFields(config.getResultFields());
        query.setSortCriteria(config.getSortCriteria());
        query.setPageSize(config.getPageSize().intValue());
        query.setParser(config.getParser());
        query.setLog(config.getLog());

        CmsServer cms = new CmsServer();
        // The server and the token manager are given the same secret.
        cms.setSecret("test-secret");
        cms.start(0);
        // The time in the directory name gives each run its own tracking directory.
        File dir = new File("target", "tracking" + System.currentTimeMillis());
        try {
            SesSearchEngine ses = new SesSearchEngine();
            ses.setHost("localhost");
            ses.setPort(cms.getPort());
            ses.setUser("editor");
            TokenManager tokens = new TokenManager();
            tokens.setSecret("test-secret");
            ses.setTokenManager(tokens);
            TrackingWrapper tracking = new TrackingWrapper();
            tracking.setSearchEngine(ses);
            tracking.setTrackingDir(new File(dir, "queries"));

            SearchResult first = tracking.search(query);
            // Four hits at a page size of 2 give two pages; sorted by title descending, the order
            // is Logo, Images, Home, About us, so page index 0 holds the first two.
            assertEquals(4, first.getHitCount());
            assertEquals(2, first.getPages().size());
            assertEquals("[Logo, Images]", titles(first));
            query.setPageIndex(1);
            assertEquals("[Home, About us]", titles(tracking.search(query)));

            File[] logs = new File(dir, "queries").listFiles();
            // Each of the two searches wrote one file, named with the log context "objects".
            assertEquals(2, logs.length);
            assertTrue(logs[0].getName().endsWith("_objects.query"));
            FileReader in = new FileReader(logs[0]);
            com.belbelio.libs.tracking.QueryLog log = new com.belbelio.libs.tracking.QueryLog(in);
            in.close();
            // The log holds the login from $user and the total hit count, not the size of one
            // page.
            assertEquals("editor", log.getLogin());
            assertEquals(new Integer(4), log.getResultCount());
        } finally {
            cms.stop();
        }

        // a result field's format and timezone survive writing the configuration and reading it back
        Configuration dated = Configurations.parse(
            "<query><result-fields><field format=\"yyyy\" timezone=\"UTC\">date</field></result-fields></query>");
        // The field's format and timezone attributes must compare equal after the round trip.
        assertEquals(dated.getResultFields(), Configurations.parse(Configurations.asXml(dated)).getResultFields());

        try {
            Configurations.parse("<query><condition><nope/></condition></query>");
            fail("unknown element accepted");
        } catch (SearchException expected) {
        }
    }

    public static String titles(SearchResult result) {
        List titles = new ArrayList();
        for (Iterator i = result.getCurrentPage().getHits().iterator(); i.hasNext();) {
            // The titles are collected in hit order from the current page only.
            titles.add(((Hit) i.next()).getValue("title"));
        }
        return titles.toString();
    }
}
