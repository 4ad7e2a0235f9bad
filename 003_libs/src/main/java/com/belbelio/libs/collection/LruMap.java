package com.belbelio.libs.collection;

/**
 * A map implementation that evicts its entries using the LRU
 * (least-recently-used) principle, i.e. entries not accessed for the
 * longest time will be replaced first if the capacity of the map is
 * exceeded.
 */
public class LruMap extends BoundedMap {

    //-- constructors ----------------------------------

    /**
     * Creates a ranking map with a upper bound on the
     * number of held entries.
     */
    public LruMap(int maxSize) {
        // true orders by access, so get and put move an entry to the newest end and the least
        // recently used entry is evicted.
        super(maxSize, true);
    }

}
