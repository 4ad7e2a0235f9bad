package com.belbelio.libs.collection;

/**
 * A map implementation that evicts its entries using the FIFO
 * (first-in-first-out) principle, i.e. the entries inserted first will
 * be replaced first if the capacity of the map is exceeded.
 */
public class FifoMap extends BoundedMap {

    //-- constructors ----------------------------------

    /**
     * Creates a ranking map with a upper bound on the
     * number of held entries.
     */
    public FifoMap(int maxSize) {
        // false keeps insertion order, so put on an existing key does not move it and the oldest
        // insertion is evicted first.
        super(maxSize, false);
    }

}
