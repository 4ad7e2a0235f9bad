/*
 * Tests XmlConfig on a small document with a nested db section and a servers element marked
 * type=list. Dotted keys walk the element tree, and numeric parts index list entries. The first
 * test changes values, lists and attributes, writes the document and re-parses it to see each
 * change survive. The second checks the errors for missing keys, a missing attribute and a
 * non-numeric list index, and that removing a missing key does not count as a change.
 */
package com.belbelio.libs.util;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class XmlConfigTest extends TestCase {

    private static final String XML = "<configuration><db><host>h1</host><port>5</port></db>"
        + "<servers type=\"list\"><server>a</server><!-- c --><server>b</server></servers></configuration>";

    public void testDottedKeysListsMapsAndWrite() throws Exception {
        XmlConfig config = new XmlConfig(XML);
        assertEquals("h1", config.getValue("db.host"));
        // The XML comment between the two server elements is skipped, so index 1 is b.
        assertEquals("b", config.getValue("servers.1"));
        assertEquals(Arrays.asList(new String[] { "0", "1" }), config.getKeys("servers"));
        assertEquals(Arrays.asList(new String[] { "db", "servers" }), config.getKeys());
        Map expected = new HashMap();
        expected.put("host", "h1");
        expected.put("port", "5");
        assertEquals(expected, config.getMap("db"));
        assertFalse(config.isChanged());

        config.appendValue("servers", "c");
        config.setValue("db.port", "6");
        // Setting a key whose parent elements do not exist creates them.
        config.setValue("new.deep.key", "v");
        config.createList("plain");
        config.appendValue("plain", "x");
        config.remove("db.host");
        config.setAttribute("db", "kind", "sql");
        assertTrue(config.isChanged());

        StringWriter out = new StringWriter();
        config.write(out);
        XmlConfig reread = new XmlConfig(out.toString());
        assertEquals(Arrays.asList(new String[] { "a", "b", "c" }), reread.getValues("servers"));
        // Appended entries reuse the tag of the list's existing entries, while a list made empty
        // by createList gets item entries.
        assertEquals("server", reread.getElement("servers.2").getTagName());
        assertEquals("6", reread.getValue("db.port"));
        assertEquals("v", reread.getValue("new.deep.key"));
        assertTrue(reread.isList("plain"));
        assertEquals("item", reread.getElement("plain.0").getTagName());
        assertEquals("sql", reread.getAttribute("db", "kind"));
        assertEquals("gone", reread.getValue("db.host", "gone"));
    }

    public void testMissingKeysAndBadListIndex() throws Exception {
        XmlConfig config = new XmlConfig(XML);
        String[] missing = { "db.user", "servers.2", "nothing.at.all" };
        for (int i = 0; i < missing.length; i++) {
            try {
                config.getValue(missing[i]);
                fail(missing[i]);
            } catch (ConfigException e) {
                assertEquals("config_entry_not_found[" + missing[i] + "]", e.getUnlocalizedMessage());
            }
        }
        assertFalse(config.isList("nothing"));
        try {
            config.getAttribute("db", "nothing");
            fail();
        } catch (ConfigException e) {
            // A missing attribute is reported with the key of its element, not the attribute name.
            assertEquals("config_entry_not_found[db]", e.getUnlocalizedMessage());
        }
        try {
            config.setValue("servers.first", "x");
            fail();
        } catch (ConfigException e) {
            assertEquals("invalid_key_format", e.getMessage());
        }
        config.remove("db.nothing");
        assertFalse(config.isChanged());
    }
}
