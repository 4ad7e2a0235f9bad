package com.belbelio.libs.search;

import com.belbelio.libs.search.config.Configuration;
import com.belbelio.libs.search.config.Configurations;
import com.belbelio.libs.search.config.TemplateConfigBuilder;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;

public class SearchJobTest extends TestCase {

    private static final String TEMPLATE = "<query>"
        + "<condition><and><contains><field>title</field><value>$term</value></contains>"
        + "#if($type)<equals><field>type</field><value>$type</value></equals>#else<vql-statement>year > 2000</vql-statement>#end"
        + "</and></condition>"
        + "<result-fields><field>title</field><field format=\"yyyy\">date</field></result-fields>"
        + "<sort><criterion><field>date</field><descending/></criterion></sort>"
        + "<page-size>2</page-size><parser>explicit</parser>"
        + "<log><context>news</context><query>$term</query><login>$user</login></log>"
        + "</query>";

    public void testConfiguredQuery() throws Exception {
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        velocity.setProperty("resource.loader", "string");
        velocity.setProperty("string.resource.loader.class", StringResourceLoader.class.getName());
        velocity.init();
        StringResourceLoader.getRepository().putStringResource("query.vm", TEMPLATE);
        Map properties = new HashMap();
        properties.put("term", "R&D <news>");
        properties.put("user", "anna");
        properties.put("type", null);
        Configuration config = new TemplateConfigBuilder(velocity.getTemplate("query.vm")).build(properties);

        SearchQuery query = new SearchQuery();
        query.setCondition(config.getCondition());
        query.setResultFields(config.getResultFields());
        query.setSortCriteria(config.getSortCriteria());
        query.setPageSize(config.getPageSize().intValue());
        query.setParser(config.getParser());
        query.setLog(config.getLog());
        assertEquals("((title <SUBSTRING> \"R&D <news>\") <AND> (year > 2000))", query.getCondition().renderForSes());
        assertEquals(2, query.getResultFields().size());
        assertTrue(((SortCriterion) query.getSortCriteria().get(0)).isDescending());
        assertEquals("anna", query.getLog().getLogin());

        try {
            Configurations.parse("<query><condition><nope/></condition></query>");
            fail("unknown element accepted");
        } catch (SearchException expected) {
        }
    }
}
