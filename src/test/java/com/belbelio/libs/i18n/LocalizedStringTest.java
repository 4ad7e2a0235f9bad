package com.belbelio.libs.i18n;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import junit.framework.TestCase;

public class LocalizedStringTest extends TestCase {

    /**
     * Bundle base name that holds the German and English message texts.
     */
    private static final String BASE = "com.belbelio.libs.util.localizer";

    public void testLocalizedMessageFromBundleWithLocalizedArguments() {
        Map texts = new HashMap();
        texts.put("de", "drei");
        texts.put("en", "three");
        // The argument is localized too and is formatted in the message's locale: "drei" in
        // German, "three" in English.
        LocalizedMessage message = new LocalizedMessage("elapsedTimeSince_hours", BASE,
            new Object[] { new LocalizedText(texts) });
        assertEquals("vor drei Stunden", message.get(Locale.GERMAN));
        // With a list, the first locale the bundle has wins.
        assertEquals("three hours ago", message.get(Arrays.asList(new Locale[] { Locale.ENGLISH, Locale.GERMAN })));

        LocalizedMessage missing = new LocalizedMessage("no_such_key", BASE);
        assertFalse(missing.isAvailable(Locale.GERMAN));
        // An unknown key, like an unknown bundle below, comes back as the key itself instead of
        // failing.
        assertEquals("no_such_key", missing.get(Arrays.asList(new Locale[] { Locale.GERMAN })));
        Localizer noBundle = Localizer.getLocalizer("no.such.bundle", Locale.GERMAN);
        assertFalse(noBundle.isLocalizable("k"));
        assertEquals("k", noBundle.localize("k"));
    }

    public void testLocalizedTextLocalesDefaultAndXml() throws Exception {
        LocalizedText text = new LocalizedText("Hallo {0}", new Object[] { "Welt" });
        text.set(Locale.ENGLISH, "Hello {0}");
        List frThenEn = Arrays.asList(new Locale[] { Locale.FRENCH, Locale.ENGLISH });
        // French is missing, so the next locale in the list, English, is used. With French alone,
        // the constructor's default text is used.
        assertEquals("Hello Welt", text.get(frThenEn));
        assertEquals("Hallo Welt", text.get(Locale.FRENCH));
        // With the flag true, a text that has only its default counts as empty.
        assertTrue(text.isEmpty(true) == false && new LocalizedText("d").isEmpty(true));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("root");
        doc.appendChild(root);
        new LocalizedText(text).buildXml(root, "title");
        root.appendChild(doc.createElement("next"));
        LocalizedText parsed = new LocalizedText();
        // parseXml returns the last element it consumed, so the caller can go on with the
        // following sibling, here "next".
        Element last = parsed.parseXml((Element) root.getFirstChild(), "title");
        assertEquals("next", last.getNextSibling().getNodeName());
        assertEquals("Hello {0}", parsed.get(Locale.ENGLISH));
        assertEquals("Hallo {0}", parsed.get(Locale.FRENCH));

        // The limit of 7 counts the raw text "<a>&cdefghij" (12 characters): 3 from the front, the
        // ellipsis, 3 from the end. Escaping happens after clipping, and the full text goes into
        // the title.
        ClippedString clipped = new ClippedString("<a>&cdefghij", 7);
        assertEquals("<span title=\"&lt;a&gt;&amp;cdefghij\">&lt;a&gt;\u2026hij</span>", clipped.get(Locale.GERMAN));
        assertTrue(clipped.containsMarkup());
    }
}
