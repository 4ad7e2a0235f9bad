package com.belbelio.libs.collection;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A FIFO implementation of a set to track
 * recent actions e.g. editing of objects.
 * The oldest entry will be removed when all slots are
 * filled and a new entry occurs.
 *
 */
public class FifoSet extends LinkedHashSet {

    private static final long serialVersionUID = 650L;

    private final int _maxSize;

    /**
     * The initial capacity equals the maximum size; the set never holds more than maxSize entries.
     */
    public FifoSet(int maxSize) {
        super (maxSize, 0.75f);
        _maxSize = maxSize;
    }

    /**
     * Adds the object as the newest entry. An object that is already
     * contained is moved to the newest position instead of being kept at
     * its old one.
     *
     * @param o The Object to be added.
     * @return true if the object was not contained before.
     */
    public boolean add(Object o) {
        boolean removed = false;
        Iterator i = iterator();
        // At most one match can exist in a set, so the scan stops at the first equal element.
        while (!removed && i.hasNext()) {
            if (i.next().equals(o)) {
                i.remove();
                removed = true;
            }
        }

        // Evicts the oldest entry, which comes first in insertion order; this runs after the
        // duplicate is removed, so re-adding a present entry never evicts another.
        if (size() == _maxSize) {
            remove(iterator().next());
        }

        // Returns false for an object that was only moved to the newest position.
        return super.add(o) && !removed;
    }
}
