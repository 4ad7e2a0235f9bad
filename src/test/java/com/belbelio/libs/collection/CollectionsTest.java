/*
 * Exercises the collection helpers with JUnit 3 assertions: a map whose entries expire against an
 * injected clock, size-bounded LRU and FIFO maps and a FIFO set, an enumeration that yields only
 * Integers, an iterator that filters and replaces items, and the map and list utilities with a
 * comparator for lists of maps. Each test builds its own objects, so no state is shared between
 * them.
 */
package com.belbelio.libs.collection;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import junit.framework.TestCase;

public class CollectionsTest extends TestCase {

    public void testAgingMapExpiresRefreshesAndKeepsImmortals() {
        TimeWarp clock = new TimeWarp();   // each reading advances the clock by 1 ms
        AgingMap map = new AgingMap(100, clock);
        map.put("a", "A");
        map.put("forever", "F", AgingMap.IMMORTAL);
        clock.advance(50);
        assertEquals("A", map.get("a"));
        map.refresh("a");                  // now expires 100 ms after this refresh
        // 98 ms leaves room for the 1 ms each clock reading adds, so "a" is still inside the 100
        // ms after its refresh; the next 100 ms carries it past.
        clock.advance(98);
        assertEquals("A", map.get("a"));
        clock.advance(100);
        assertNull(map.get("a"));
        assertEquals("F", map.get("forever"));

        map.put("b", "B");
        map.setMaxAge("b", 300);           // expiry moves 200 ms later
        clock.advance(250);
        // The stored max age is reported as set, and "b" is still present after 250 ms because its
        // max age is now 300.
        assertEquals(300, map.getMaxAge("b"));
        assertEquals("B", map.remove("b"));
        assertNull(map.get("b"));

        map.put("c", "C");
        clock.advance(200);
        // "c" is 200 ms old against a 100 ms max age, so cleanup drops it from _entries, leaving
        // only the immortal entry; the field is read directly, not through get.
        map.cleanup();
        assertEquals(Collections.singleton("forever"), map._entries.keySet());
    }

    public void testLruFifoAndFifoSetEviction() {
        Map lru = new LruMap(2);
        Map fifo = new FifoMap(2);
        Map[] maps = { lru, fifo };
        for (int i = 0; i < maps.length; i++) {
            // Both maps see the same calls: after "a" and "b", reading "a" counts as a use for the
            // LRU map but not for the FIFO map, and "c" then forces one eviction.
            maps[i].put("a", "1");
            maps[i].put("b", "2");
            maps[i].get("a");
            maps[i].put("c", "3");
        }
        // LRU evicts "b", the least recently used key, while FIFO evicts "a", the first inserted,
        // whatever was read since.
        assertEquals(Arrays.asList(new String[] { "a", "c" }), new ArrayList(lru.keySet()));
        assertEquals(Arrays.asList(new String[] { "b", "c" }), new ArrayList(fifo.keySet()));

        FifoSet<String> set = new FifoSet<String>(2);
        assertTrue(set.add("a"));
        set.add("b");
        assertFalse(set.add("a"));         // moved to the newest end, nothing evicted
        assertEquals(Arrays.asList(new String[] { "b", "a" }), new ArrayList<String>(set));
        // Adding "c" to a full set evicts the oldest element, "b", since "a" was moved to the
        // newest end.
        set.add("c");
        assertEquals(Arrays.asList(new String[] { "a", "c" }), new ArrayList<String>(set));
    }

    public void testFilteredEnumerationAndIterator() {
        // The strings and the null are skipped; only the two Integers come out, in source order.
        IntegerEnum e = new IntegerEnum(new Object[] { "x", new Integer(1), null, "y", new Integer(2) });
        assertTrue(e.hasMoreElements());
        assertTrue(e.hasMoreElements());   // asking twice skips nothing
        assertEquals(new Integer(1), e.nextElement());
        assertEquals(new Integer(2), e.nextElement());
        assertFalse(e.hasMoreElements());
        try {
            e.nextElement();
            fail();
        } catch (NoSuchElementException expected) {
        }

        // The list is copied into an ArrayList so that remove through the iterator can change it
        // and be checked at the end.
        List source = new ArrayList(Arrays.asList(new Object[] { "a", new Integer(1), "b" }));
        Iterator upper = new FilteredIterator(source.iterator()) {
            protected boolean accept(Object item) {
                return item instanceof String;
            }
            protected Object replace(Object item) {
                return ((String) item).toUpperCase();
            }
        };
        assertEquals("A", upper.next());
        // Removes "a" from the source list, not the replaced "A".
        upper.remove();
        assertTrue(upper.hasNext());
        // hasNext has read "b": removing now would remove it instead of "a"
        try {
            upper.remove();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("B", upper.next());
        assertFalse(upper.hasNext());
        assertEquals(Arrays.asList(new Object[] { new Integer(1), "b" }), source);
    }

    public void testMapListUtilsAndSortListOfMaps() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "1");
        map.put("n", null);
        map.put("z", "26");
        // A key whose value is null is kept, a key missing from the map is not, so the sub map has
        // two entries.
        Map<String, String> sub = MapUtils.subMapWithKeys(map, Arrays.asList(new String[] { "a", "n", "missing" }));
        assertEquals(2, sub.size());
        assertTrue(sub.containsKey("n"));
        try {
            // One value for two keys is rejected.
            MapUtils.mapWithValuesForKeys(Arrays.asList(new String[] { "1" }), Arrays.asList(new String[] { "a", "b" }));
            fail();
        } catch (InvalidParameterException expected) {
        }
        // Each inner list holds the values of one key, by position: key "a" has 1 and 2, key "b"
        // has 3 and 4, giving one row per position.
        List<Map<String, Integer>> rows = MapUtils.listOfMapsForKeysAndListsOfValues(
            Arrays.asList(new String[] { "a", "b" }),
            Arrays.asList(Arrays.asList(new Integer[] { 1, 2 }), Arrays.asList(new Integer[] { 3, 4 })));
        assertEquals("[{a=1, b=3}, {a=2, b=4}]", rows.toString());
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("q", new String[] { "x", "y" });
        // An array value is written out as its elements, not as the array's identity.
        assertEquals("{q=[x, y]}", MapUtils.toString(params));

        // The empty first element adds no separator, and splitting drops the empty piece between
        // the two commas.
        assertEquals("a,b", ListUtils.join(Arrays.asList(new String[] { "", "a", "b" }), ","));
        assertEquals(Arrays.asList(new String[] { "a", "b" }), ListUtils.split("a,,b", ","));

        List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
        String[] names = { "b", "C", "a" };
        for (int i = 0; i < names.length; i++) {
            list.add(Collections.singletonMap("name", names[i]));
        }
        // The order a, b, C shows that the names are compared without regard to case.
        Collections.sort(list, new SortListOfMaps("name"));
        assertEquals("[{name=a}, {name=b}, {name=C}]", list.toString());
    }
}
