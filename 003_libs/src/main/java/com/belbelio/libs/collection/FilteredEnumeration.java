/*
 * Wraps an Enumeration, skipping items that accept rejects and yielding replace's result for the
 * rest. One look-ahead item is held in _next, with the private NOTHING sentinel meaning none is
 * held, so a replaced value of null is still delivered as an element.
 */
package com.belbelio.libs.collection;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public abstract class FilteredEnumeration implements Enumeration {
    
    //-- class variables --------------------------------

    private final static Object NOTHING = new Object();

    //-- instance variables -----------------------------
    
    protected Enumeration _enum;
    protected Object _next;

    //-- constructors -----------------------------------

    /**
     * Creates a new filtered enumeration backed by <code>e</code>.
     */
    public FilteredEnumeration (Enumeration e) {
        if (e == null) {
            throw new NullPointerException("wrapped enumeration must not be null");
        }
        _enum = e;
        _next = NOTHING;
    }

    //-- methods ----------------------------------------

    public boolean hasMoreElements() {
        fetchNext();
        return (_next != NOTHING);
    }

    public Object nextElement() throws NoSuchElementException {
        try {
            fetchNext();
            if (_next == NOTHING) {
                throw new NoSuchElementException();
            }
            return _next;
        } finally {
            // Cleared even when throwing, so the next call fetches a fresh item instead of
            // returning this one again.
            _next = NOTHING;
        }
    }

    private void fetchNext() {
        // Reads past rejected items until one is held or the wrapped enumeration runs out.
        while (_next == NOTHING && _enum.hasMoreElements()) {
            Object item = _enum.nextElement();
            if (accept(item)) {
                _next = replace(item);
            }
        }
    }

    protected abstract boolean accept(Object item);

    protected abstract Object replace(Object item);
    
}
