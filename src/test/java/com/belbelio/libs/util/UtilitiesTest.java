/*
 * Exercises the util package's small helpers, one group per test: string conversion and escaping,
 * path arithmetic in PathUtils and Path, the multi-valued StringMapping, History and
 * LookAheadReader, XHTML extraction, MIME patterns and e-mail ordering, ElapsedTime, and list and
 * map helpers with SortListOfMaps.
 */
package com.belbelio.libs.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

public class UtilitiesTest extends TestCase {

    public void testStringUtils() throws Exception {
        assertEquals("19700102030405", StringUtils.getISODateTimeStringFromDate(new Date(97445000L)));
        assertEquals(new Date(97445000L), StringUtils.parseISODateTimeString("19700102030405"));
        assertEquals(Boolean.TRUE, StringUtils.makeBoolean("ON"));
        assertEquals(Boolean.FALSE, StringUtils.makeBoolean("no"));
        assertEquals(Boolean.FALSE, StringUtils.makeBoolean("maybe"));
        // The search text is taken literally, not as a regex, so '.' replaces only the dots.
        assertEquals("a..b..c", StringUtils.replaceAll("a.b.c", ".", ".."));
        assertEquals("a\\\"b\\n\\x1b", StringUtils.escape("a\"b\n\u001b"));
        assertEquals("&#60;a href='x'&#62;&#38;&#34;", StringUtils.getEncodedHTMLString("<a href='x'>&\""));
        // Decoding makes a single pass, so &#38;#60; yields the literal text &#60;, which is not
        // decoded again.
        assertEquals("<a href='x'>&#60;\"", StringUtils.getDecodedHTMLString("&#60;a href=&#8217;x&#8217;&#62;&#38;#60;&#34;"));
        assertEquals("x", StringUtils.unquote("'x'"));
        // PathUtils splits at the last dot, giving b.tar and gz, whereas Path below splits at the
        // first dot of the last segment.
        assertEquals("b.tar", StringUtils.getPathBaseName("/a/b.tar.gz"));
        assertEquals("gz", StringUtils.getPathExtension("/a/b.tar.gz"));
        java.util.Calendar pm = java.util.Calendar.getInstance();
        // The guessed format reads the PM marker, so 10:30PM comes out as hour 22.
        pm.setTime(StringUtils.guessDateFormat("11.09.99 10:30PM").parse("11.09.99 10:30PM"));
        assertEquals(22, pm.get(java.util.Calendar.HOUR_OF_DAY));
        try {
            StringUtils.getClippedString("abc", 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testPathUtilsAndPath() {
        assertEquals("/bin/ff", PathUtils.getAbsolutePath("/galerie/", "../bin/ff"));
        // An absolute second argument replaces the base instead of being appended to it.
        assertEquals("/x", PathUtils.getAbsolutePath("/a", "/x"));
        // Relative paths start from the directory holding the first path, here /galerie/bin, so
        // two '..' steps reach the root.
        assertEquals("../../games", PathUtils.getRelativePath("/galerie/bin/ff", "/games"));
        assertEquals("c/", PathUtils.getRelativePath("/a/b/", "/a/b/c/"));
        assertEquals("/", PathUtils.getParentPath("/a"));
        assertEquals("/a.b/c", PathUtils.removeExtension("/a.b/c"));
        // Refused: '..' climbing above the root, and a relative base path.
        String[][] refused = { { "/a", "../../x" }, { "a", "b" } };
        for (int i = 0; i < refused.length; i++) {
            try {
                PathUtils.getAbsolutePath(refused[i][0], refused[i][1]);
                fail(refused[i][1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            PathUtils.getFilename("/a/");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Path path = new Path("/a/./b/c.tar.gz");
        // The '.' segment is dropped, leaving three segments, and c.tar.gz splits into c and
        // tar.gz.
        assertEquals(3, path.getLength());
        assertEquals("c", path.getBasename());
        assertEquals("tar.gz", path.getExtension());
        assertEquals(new Path("/a/b"), path.getParent());
        assertFalse(new Path("a/b").equals(path.getParent()));
        // normalizePath drops the extension, and also drops the last segment when it equals the
        // given index name.
        assertEquals("/a", PathUtils.normalizePath("/a/index.html", "index"));
        assertEquals("/a/b", PathUtils.normalizePath("/a/b.html", "index"));
        try {
            Path.ROOT.getParent();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    public void testStringMapping() {
        StringMapping mapping = new StringMapping();
        mapping.set("a", "1");
        mapping.append("a", "2");
        String[] values = { "x" };
        mapping.setValues("c", values);
        values[0] = "changed";              // the mapping keeps its own copy
        Map other = new HashMap();
        other.put("a", new String[] { "3" });
        mapping.append(new StringMapping(other));
        assertEquals(Arrays.asList(new String[] { "1", "2", "3" }), Arrays.asList(mapping.getValues("a")));
        assertEquals("x", mapping.get("c"));
        other.put("c", new String[] { "x" });
        // c holds exactly the other mapping's values and is removed; a holds more values than the
        // other's single 3 and is kept.
        mapping.removeDuplicates(new StringMapping(other));
        assertFalse(mapping.containsKey("c"));
        assertTrue(mapping.containsKey("a"));
        try {
            mapping.get(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            new StringMapping(Collections.singletonMap("k", "not an array"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testHistoryAndLookAheadReader() throws Exception {
        History history = new History(2);
        // The history keeps at most two entries, newest first; insert returns false for a value
        // already present.
        history.insert("a");
        history.insert("b");
        assertFalse(history.insert("a"));   // moved to the front
        history.insert("c");                // the oldest one drops out
        assertEquals(Arrays.asList(new String[] { "c", "a" }), new ArrayList(history));
        assertFalse(history.add("d"));
        history.setMaxSize(1);
        assertEquals(Collections.singletonList("c"), new ArrayList(history));

        // readAhead peeks at up to three characters without consuming them; each read takes from
        // the front, so the next peek moves on.
        LookAheadReader reader = new LookAheadReader(new StringReader("abcdef"), 3);
        assertEquals("abc", reader.readAhead());
        char[] buf = new char[10];
        assertEquals(2, reader.read(buf, 0, 2));
        assertEquals("ab", new String(buf, 0, 2));
        assertEquals("cde", reader.readAhead());
        assertEquals('c', reader.read());
        // Only def remains, so a request for ten returns 3 and the next read returns -1.
        assertEquals(3, reader.read(buf, 0, 10));
        assertEquals("def", new String(buf, 0, 3));
        assertEquals(-1, reader.read(buf, 0, 10));
    }

    public void testXhtmlMimeTypesAndEmailOrder() throws Exception {
        XhtmlTitleAndBodyExtractor extractor = new XhtmlTitleAndBodyExtractor();
        extractor.parseXhtmlDocumentStream(new ByteArrayInputStream(
            "<html><head><title>T\u00fcr &amp; t</title></head><body><p>x<br/></p>y</body></html>".getBytes("UTF-8")));
        // The title comes back as markup, so &amp; stays escaped while the ü is decoded.
        assertEquals("T\u00fcr &amp; t", extractor.getTitleAsString());
        assertEquals("<p>x<br/></p>y", extractor.getBodyAsString());
        extractor.parseXhtmlDocumentStream(new ByteArrayInputStream("<html/>".getBytes("UTF-8")));
        assertEquals("", extractor.getBodyAsString());
        extractor.parseXhtmlDocumentStream(new ByteArrayInputStream(("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
            + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html><head><title>T</title></head><body>b</body></html>").getBytes("UTF-8")));
        assertEquals("T", extractor.getTitleAsString());

        MimeTypePattern text = new MimeTypePattern("text/*");
        assertTrue(text.matches("text/html; charset=UTF-8"));
        assertFalse(text.matches("image/png"));
        assertTrue(new MimeTypePattern("*/*").matches("image/png"));
        try {
            text.matches("nonsense");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        List addresses = new ArrayList();
        String[] raw = { "Bob@b.org", "alice@B.org", "zed@a.com", "nodomain" };
        for (int i = 0; i < raw.length; i++) {
            addresses.add(new EmailAddressString(raw[i], Locale.ENGLISH));
        }
        // Addresses order by domain first and then by local part, both ignoring case, and an
        // address without a domain sorts first.
        Collections.sort(addresses);
        assertEquals("[nodomain, zed@a.com, alice@B.org, Bob@b.org]", addresses.toString());
    }

    public void testElapsedTimeUnitsOrderAndText() {
        long minute = 60000L;
        Date past = new Date(0);
        List german = Collections.singletonList(Locale.GERMAN);
        // 185 minutes is 3 h 5 min and reads as 3 hours: the largest fitting unit is used with its
        // count rounded down, which is also why 239 minutes gives the same.
        ElapsedTime hours = new ElapsedTime(past, new Date(185 * minute), german);
        assertEquals("vor 3 Stunden", hours.toString());
        // Just under an hour stays in minutes; hours start only at a full hour.
        assertEquals("59 minutes ago", new ElapsedTime(past, new Date(59 * minute + 59999), Collections.singletonList(Locale.ENGLISH)).toString());
        ElapsedTime days = new ElapsedTime(past, new Date(49 * 60 * minute), german);
        assertEquals("2 days ago", days.toString());
        ElapsedTime unknown = new ElapsedTime(null, german);
        assertEquals("", unknown.toString());
        assertEquals(hours, new ElapsedTime(past, new Date(239 * minute), german));   // both "3 hours"
        List sorted = new ArrayList(Arrays.asList(new ElapsedTime[] { unknown, days, hours }));
        // Sorting puts the shorter span first and the unknown time last.
        Collections.sort(sorted);
        assertEquals(Arrays.asList(new ElapsedTime[] { hours, days, unknown }), sorted);
        // A start after the end clamps the value to zero rather than going negative.
        assertEquals(0, new ElapsedTime(new Date(minute), new Date(0), german).getValue().getValue());
    }

    public void testUtilListAndMapUtilsAndTwoLevelSort() {
        List a = Arrays.asList(new String[] { "a", "b", "a", "c" });
        // difference removes b but keeps both a entries, and a null first list gives an empty list
        // rather than an exception.
        assertEquals(Arrays.asList(new String[] { "a", "a", "c" }), ListUtils.difference(a, Collections.singletonList("b")));
        assertEquals(Collections.EMPTY_LIST, ListUtils.difference(null, a));
        assertEquals(Arrays.asList(new String[] { "a", "b", "c" }), ListUtils.unique(a));
        assertEquals("a-b-a-c", ListUtils.join(a, "-"));
        // mapWithValueForKey takes the value first and the key second.
        Map map = MapUtils.mapWithValueForKey("v", "k");
        assertEquals("{k=v}", map.toString());
        MapUtils.removeEntriesFromMap(map, Arrays.asList(new String[] { "k", "x" }));
        assertTrue(map.isEmpty());

        List people = new ArrayList();
        String[][] names = { { "Doe", "John" }, { "doe", "Ann" }, { "Adams", "Zed" } };
        for (int i = 0; i < names.length; i++) {
            Map person = new HashMap();
            person.put("last", names[i][0]);
            person.put("first", names[i][1]);
            people.add(person);
        }
        // The two last names differing only in case tie, so the first names decide their order.
        new SortListOfMaps("last", "first").sort(people);
        assertEquals("Zed", ((Map) people.get(0)).get("first"));
        assertEquals("Ann", ((Map) people.get(1)).get("first"));
        assertEquals("John", ((Map) people.get(2)).get("first"));
        List rows = new ArrayList();
        rows.add(Collections.singletonMap("last", "b"));
        rows.add(new HashMap());
        rows.add(Collections.singletonMap("last", "a"));
        // A map without the sort key sorts before the others.
        new SortListOfMaps("last").sort(rows);
        assertEquals("[{}, {last=a}, {last=b}]", rows.toString());
    }
}
