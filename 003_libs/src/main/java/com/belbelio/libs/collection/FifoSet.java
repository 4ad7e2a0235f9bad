package com.belbelio.libs.collection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A set implementation that evicts its entries using the FIFO
 * (first-in-first-out) principle, i.e. the entries inserted first will
 * be replaced first if the capacity of the set is exceeded.
 */
@SuppressWarnings("unchecked")
public class FifoSet implements Set, Serializable {

    //-- instance variables ----------------------------

    private Map _map;

    //-- constructors ----------------------------------

    /**
     * Creates a set that can hold at most <code>maxSize</code> elements.
     *
     * @param maxSize >= 0
     */
    public FifoSet(int maxSize) {
        // Each element is stored as both key and value of a FIFO-bounded map, so adding beyond
        // maxSize evicts the oldest element.
        _map = new FifoMap(maxSize);
    }

    //-- methods ---------------------------------------

    public boolean isEmpty() {
        return _map.isEmpty();
    }

    public int size() {
        return _map.size();
    }

    public boolean contains(Object o) {
        return _map.keySet().contains(o);
    }

    public boolean add(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("null values not allowed");
        }
        // Removing first and then putting again moves a re-added element to the newest position. A
        // plain put on an existing key would keep its old place. The return value is true only
        // when the element was new.
        boolean mapped = remove(o);
        _map.put(o, o);
        return !mapped;
    }

    public boolean remove(Object o) {
        // This works because every key is stored as its own value, which is never null.
        return _map.remove(o) != null;
    }

    public boolean containsAll(Collection c) {
        return _map.keySet().containsAll(c);
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException("not implemented");
    }

    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException("not implemented");
    }

    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void clear() {
        _map.clear();
    }

    public Iterator iterator() {
        return _map.keySet().iterator();
    }

    public Object[] toArray() {
        return _map.keySet().toArray();
    }

    public Object[] toArray(Object[] a) {
        return _map.keySet().toArray(a);
    }

}
