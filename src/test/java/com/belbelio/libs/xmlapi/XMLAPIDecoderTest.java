/*
 * Feeds XMLAPIDecoder small XML snippets parsed by XMLAPIUtils and checks what each value encoding
 * becomes: text, nested dictitem/listitem maps and lists, calendar triples, booleans, integers and
 * base64. Malformed structures must be refused with XMLAPISyntaxException.
 */
package com.belbelio.libs.xmlapi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import junit.framework.TestCase;

/** The value encodings of the XML API as the decoder reads them. */
public class XMLAPIDecoderTest extends TestCase {

    private static Element xml(String xml) throws XMLAPISyntaxException {
        return XMLAPIUtils.getXmlDocumentFromString(xml).getDocumentElement();
    }

    /**
     * Passes only when decodeObject throws; fail names the snippet that was accepted.
     */
    private static void assertRefused(String xml) {
        try {
            XMLAPIDecoder.decodeObject(xml(xml));
            fail(xml);
        } catch (XMLAPISyntaxException e) {
        }
    }

    public void testDecodeObject() throws Exception {
        assertEquals("a&b", XMLAPIDecoder.decodeObject(xml("<v>a&amp;b</v>")));
        // An empty element decodes to an empty string, not null.
        assertEquals("", XMLAPIDecoder.decodeObject(xml("<v/>")));
        Map map = new HashMap();
        map.put("k", Arrays.asList(new String[] {"1", "2"}));
        // A dictitem whose value holds listitems becomes a Map from the key to a List of texts.
        assertEquals(map, XMLAPIDecoder.decodeObject(xml(
            "<v><dictitem><key>k</key><value><listitem>1</listitem><listitem>2</listitem></value></dictitem></v>")));
        // The three calendar children together decode to an XMLAPICalendar.
        XMLAPICalendar calendar = (XMLAPICalendar) XMLAPIDecoder.decodeObject(xml("<v><isoDateTime>20240131120000</isoDateTime>"
            + "<userConfigFormattedTime>u</userConfigFormattedTime><systemConfigFormattedTime>s</systemConfigFormattedTime></v>"));
        assertEquals("u", calendar.getUserConfigFormatted());

        assertRefused("<v><unknown/></v>");
        // Refused: listitems mixed with another element, a dictitem without a value, or one with
        // two values.
        assertRefused("<v><listitem>1</listitem><other/></v>");
        assertRefused("<v><dictitem><key>k</key></dictitem></v>");
        assertRefused("<v><dictitem><key>k</key><value>1</value><value>2</value></dictitem></v>");
    }

    public void testScalars() throws Exception {
        assertEquals(Boolean.TRUE, XMLAPIDecoder.decodeBoolean(xml("<v>1</v>")));
        // Unlike decodeObject, decodeCalendar gives null for an empty element.
        assertNull(XMLAPIDecoder.decodeCalendar(xml("<v/>")));
        assertEquals(2024, XMLAPIDecoder.decodeCalendar(xml("<v>20240131120000</v>")).get(java.util.Calendar.YEAR));
        try {
            // The leading space is not trimmed, so the integer is refused.
            XMLAPIDecoder.decodeInteger(xml("<v> 7</v>"));
            fail();
        } catch (XMLAPISyntaxException e) {
        }
        assertTrue(Arrays.equals("hi".getBytes(), XMLAPIDecoder.decodeByteArray(xml("<v>aGk=</v>"))));
    }
}
