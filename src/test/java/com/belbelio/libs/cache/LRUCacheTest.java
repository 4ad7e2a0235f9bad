/*
 * Tests LRUCache with a capacity and an age limit in milliseconds. Reading an entry makes it the
 * most recent, so adding past capacity evicts and destroys the other entry. An entry older than
 * the limit is dropped and destroyed when read.
 */
package com.belbelio.libs.cache;

import junit.framework.TestCase;

public class LRUCacheTest extends TestCase {

    public void testEvictsLeastRecentlyUsedAndDestroys() {
        LRUCache cache = new LRUCache(2, 60000);
        TestData one = new TestData(1), two = new TestData(2), three = new TestData(3);
        cache.put(one.getKey(), one);
        cache.put(two.getKey(), two);
        // This read makes two the least recently used, so adding three evicts two rather than one.
        assertSame(one, cache.get("1"));
        cache.put(three.getKey(), three);
        assertNull(cache.get("2"));
        assertTrue(two.hasBeenDestroyed());
        assertFalse(one.hasBeenDestroyed());
        assertEquals(2, cache.getSize());

        TestData newOne = new TestData(1);
        cache.put("1", newOne);            // replacing a value does not destroy the old one
        assertFalse(one.hasBeenDestroyed());
        assertSame(newOne, cache.get("1"));

        // destroy empties the cache and destroys every value still held.
        cache.destroy();
        assertEquals(0, cache.getSize());
        assertTrue(newOne.hasBeenDestroyed() && three.hasBeenDestroyed());
        assertNull(cache.get("3"));
    }

    public void testStaleEntriesExpire() throws Exception {
        LRUCache cache = new LRUCache(5, 20);
        TestData data = new TestData(7);
        cache.put("7", data);
        // Sleeping 60 ms is three times the 20 ms limit, so the entry is stale by the time of the
        // next get.
        Thread.sleep(60);
        assertNull(cache.get("7"));
        assertTrue(data.hasBeenDestroyed());
        assertEquals(0, cache.getSize());
    }
}
