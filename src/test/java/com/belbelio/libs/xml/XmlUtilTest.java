/*
 * Checks XmlUtil's DOM helpers on small parsed documents. It covers reading child elements and
 * their text, collecting runs of equally named siblings, filling a map from key-value children,
 * and appending elements and pretty-printing. It also covers the exceptions raised for a missing
 * child, missing text, a missing next sibling and malformed XML.
 */
package com.belbelio.libs.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import junit.framework.TestCase;

public class XmlUtilTest extends TestCase {

    private static Document parse(String xml) throws Exception {
        return XmlUtil.parse(new InputSource(new StringReader(xml)));
    }

    public void testReadsChildrenTextsListsAndMaps() throws Exception {
        Document doc = parse("<r><flag>Yes</flag><t>a &amp; <![CDATA[<b>]]></t>"
            + "<e>1</e><e>2</e><after/><kv><k>x</k><v>1</v></kv></r>");
        // getExistingChild also works from the Document, finding the root element by name.
        Element root = XmlUtil.getExistingChild(doc, "r");
        assertTrue(XmlUtil.parseBoolean(XmlUtil.getChild(root, "flag")));
        // getText joins ordinary text, the decoded entity and the CDATA content into one string.
        assertEquals("a & <b>", XmlUtil.getText(root, "t"));
        List texts = new ArrayList();
        // parseTextList collects texts from the given element and its following siblings of the
        // same name, and returns the first sibling with another name.
        Element after = XmlUtil.parseTextList(texts, XmlUtil.getChild(root, "e"), "e");
        assertEquals(Arrays.asList(new String[] { "1", "2" }), texts);
        assertEquals("after", after.getNodeName());
        Map map = new HashMap();
        XmlUtil.addKeyValueEntriesFromNodeToMap(root, map, "kv", "k", "v");
        assertEquals("{x=1}", map.toString());

        XmlUtil.appendTextElement(root, "new", "n");
        assertEquals("n", XmlUtil.getExistingText(root, "new"));
        assertTrue(XmlUtil.pretty("<r><a/></r>").matches("<r>\\s+<a/>\\s+</r>\\s*"));
    }

    public void testMissingElementsAndBadXmlAreReported() throws Exception {
        Element root = parse("<r><a/><b>x</b></r>").getDocumentElement();
        try {
            XmlUtil.getExistingChild(root, "c");
            fail();
        } catch (ElementNotFoundException e) {
            assertEquals("Child element 'c' of element 'r' was not found.", e.getMessage());
        }
        try {
            XmlUtil.getExistingText(root, "a");
            fail();
        } catch (ParseException expected) {
        }
        try {
            XmlUtil.getNextElementSibling(XmlUtil.getChild(root, "b"), "c");
            fail();
        } catch (ParseException expected) {
        }
        try {
            parse("<r>");
            fail();
        } catch (ParseException expected) {
        }
        // pretty reports malformed input by returning a message instead of throwing, unlike parse
        // above.
        assertEquals("Invalid XML: <r>", XmlUtil.pretty("<r>"));
    }
}
