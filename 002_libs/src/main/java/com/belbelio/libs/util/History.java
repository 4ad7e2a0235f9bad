package com.belbelio.libs.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;

/** Collection which holds a history
*/
public class History extends AbstractCollection {

    // ********** constructors ***************************************

    /** Default constructor, by default a history with capacity of 10 elements is created
    */
    public History() {
        // Ten is only the starting capacity; setMaxSize can change it later.
        this(10);
    }

    /** Constructor of class history
    */
    public History(int maxSize) {
        setMaxSize(maxSize);
    }

    // ********** private methods ************************************

    private void assertMaxSize() {
        // Drops the oldest entries, because the newest entry is always at the front.
        while (_elements.size() > _maxSize) {
            _elements.removeLast();
        }
    }

    // ********** public methods *************************************

    /** Add element to history.
    */
    public final boolean add(Object element) {
        // add appends at the end and refuses the element once the history is full, without
        // evicting anything; insert is the method that evicts.
        if (_elements.size() < _maxSize) {
            return _elements.add(element);
        } else {
            return false;
        }
    }

    /** Insert element at first position in history.
    */
    public final boolean insert(Object element) {
        boolean result = true;

        // remove takes out one equal element per call, so the loop clears every duplicate before
        // the element moves to the front.
        while (_elements.remove(element)) {
            // clear existing elements
            result = false;
        }

        // insert new element at first position
        _elements.addFirst(element);

        // reduce list to maximal size
        assertMaxSize();

        // Returns false when the element was already present and has only moved to the front.
        return result;
    }

    /** Only positive values are allowed for the maximum size of history
    */
    public final void setMaxSize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The maximum size has to be a positive number");
        }
        this._maxSize = maxSize;

        // Lowering the limit trims the oldest entries at once.
        assertMaxSize();
    }

    /**
     * @see java.util.Collection#iterator()
     */
    public Iterator iterator() {
        // Removing through this iterator bypasses the size limit, which is harmless because
        // removal can only shrink the list.
        return _elements.iterator();
    }

    /*
     * @see java.util.Collection#size()
     */
    public final int size() {
        return _elements.size();
    }

    // ********** member variables ***********************************
    private final LinkedList _elements = new LinkedList();
    private int _maxSize;
}
