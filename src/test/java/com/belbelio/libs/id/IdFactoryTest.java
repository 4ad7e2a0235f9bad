/*
 * Creates ids through the id factories, prints them and parses the strings back, then compares the
 * results. The default factory's ids must match a fixed pattern, have the length the factory
 * reports, sort in creation order and stay equal, with equal hashes, after a parse. A decimal
 * NumberIdFactory is driven through its seed until its two-digit counter wraps, and a second
 * factory built from a last id string continues the same sequence. Malformed strings and a first
 * number too wide for its digits must be refused.
 */
package com.belbelio.libs.id;

import junit.framework.TestCase;

public class IdFactoryTest extends TestCase {

    public void testDefaultFactoryIdsParseAndSort() throws Exception {
        Id first = DefaultIdFactory.factory.createId();
        Id second = DefaultIdFactory.factory.createId();
        String s = second.toString();
        // The pattern is d-, then 16 hex digits, a dash, 8 hex digits, a dash and one lowercase
        // letter: 2+16+1+8+1+1 = 29 characters, which the next assertion ties to getIdLength().
        assertTrue(s, s.matches("d-[0-9a-f]{16}-[0-9a-f]{8}-[a-z]"));
        assertEquals(DefaultIdFactory.factory.getIdLength(), s.length());
        // Both directions are checked: the later id must sort after the earlier one, and compareTo
        // must give the opposite sign when swapped.
        assertTrue(first.compareTo(second) < 0 && second.compareTo(first) > 0);
        Id parsed = DefaultIdFactory.factory.parseId(s);
        assertEquals(second, parsed);
        assertEquals(second.hashCode(), parsed.hashCode());
        // parsed equals second, so this shows that two ids created one after the other differ.
        assertFalse(first.equals(parsed));
    }

    public void testNumberIdFactorySequenceWrapAndResume() throws Exception {
        NumberIdFactory f = NumberIdFactory.createDecIdFactory("x", 2, true, null);
        assertTrue(f.createId().toString().startsWith("x-01-"));
        // With the seed at 98 the next id is 99, the largest two-digit number, and the call after
        // that wraps back to 01, not 00.
        f.setSeed(98);
        Id last = f.createId();
        assertTrue(last.toString().startsWith("x-99-"));
        assertTrue(f.createId().toString().startsWith("x-01-"));   // wraps around after 99

        // a factory seeded with another's last id continues its sequence
        NumberIdFactory resumed = NumberIdFactory.createDecIdFactory("x", 2, true, last.toString());
        // The resumed factory reports the parsed string as its last id, so its next id follows 99
        // and wraps to 01.
        assertEquals(last, resumed.getLastId());
        assertTrue(resumed.createId().toString().startsWith("x-01-"));
        // A null seed restarts the counter, which gives 01 again.
        resumed.setSeed((Id) null);
        assertTrue(resumed.createId().toString().startsWith("x-01-"));

        // A start of 255 over four hex digits prints as 00ff; the expected string fixes the whole
        // id exactly.
        NumberIdFactory hex = NumberIdFactory.createHexIdFactory("h", 4, 255, 3, false, null);
        assertEquals("h-00ff-001", hex.createId().toString());
    }

    public void testParseRejectsMalformedIds() throws Exception {
        NumberIdFactory f = NumberIdFactory.createDecIdFactory("x", 2, true, null);
        String good = f.createId().toString();
        // Position 5 is the character after x-01-; taking whichever of a and b differs from it
        // guarantees a changed character.
        char wrongSum = good.charAt(5) == 'a' ? 'b' : 'a';
        // Each variant breaks one thing: a one-digit number, another prefix, letters in place of
        // the digits, a changed character at position 5, and a + in place of the separator before
        // it.
        String[] bad = { "x-1-a", "y" + good.substring(1), "x-ab" + good.substring(4),
            good.substring(0, 5) + wrongSum, good.substring(0, 4) + "+" + good.charAt(5) };
        for (int i = 0; i < bad.length; i++) {
            try {
                f.parseId(bad[i]);
                fail(bad[i]);
            } catch (IdFormatException expected) {
            }
        }
        try {
            // The constructor itself must throw, before any id is created.
            new NumberIdFactory("x", 2, 10, 100, 2, 10, false, null);
            fail("first number does not fit into two digits");
        } catch (IllegalArgumentException expected) {
        }
    }
}
