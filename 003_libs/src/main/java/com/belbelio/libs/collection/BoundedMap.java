package com.belbelio.libs.collection;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BoundedMap extends LinkedHashMap {

    //-- instance variables ----------------------------

    protected int _maxSize;

    //-- constructors ----------------------------------

    /**
     * Creates a ranking map with a upper bound on the
     * number of held entries.
     */
    protected BoundedMap(int maxSize, boolean accessOrder) {
        // The initial capacity is capped at 16 so a large bound does not allocate a big table up
        // front.
        super(Math.min(16, maxSize), 0.75f, accessOrder);
        _maxSize = maxSize;
    }

    //-- methods ---------------------------------------

    protected final boolean removeEldestEntry(Map.Entry eldest) {
        // This runs after each insert, so the map holds at most _maxSize entries, and with a bound
        // of 0 every insert is dropped again.
        return size() > _maxSize;
    }

}
