package com.belbelio.libs.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator implementation that replaces and skips items of another iterator
 * according to user-supplied implementations of {@link FilteredIterator#accept(Object)}
 * and {@link FilteredIterator#replace(Object)}.
 *
 * The remove() method passes through to the wrapped iterator; after hasNext() has read
 * ahead it throws IllegalStateException.
 */
public abstract class FilteredIterator implements Iterator {

    //-- class variables --------------------------------

    private final static Object NOTHING = new Object();

    //-- instance variables -----------------------------

    protected Iterator _iter;
    /**
     * Holds one element that has been fetched and transformed but not yet handed out. NOTHING
     * marks the slot as empty, so null can be a returned element.
     */
    protected Object _next;
    /** True once hasNext has moved the wrapped iterator past the element last returned. */
    private boolean _fetchedAhead;

    //-- constructors -----------------------------------

    /**
     * Creates a new filtered iterator backed by <code>iter</code>.
     */
    public FilteredIterator(Iterator iter) {
        if (iter == null) {
            throw new NullPointerException("wrapped iterator must not be null");
        }
        _iter = iter;
        _next = NOTHING;
    }

    //-- methods ----------------------------------------

    public boolean hasNext() {
        // Calling this more than once does not advance the wrapped iterator.
        fetchNext();
        return (_next != NOTHING);
    }

    public Object next() {
        try {
            fetchNext();
            if (_next == NOTHING) {
                throw new NoSuchElementException();
            }
            return _next;
        } finally {
            // The slot is cleared in finally, so a failed call cannot hand out the same element
            // twice.
            _next = NOTHING;
            _fetchedAhead = false;
        }
    }

    /**
     * Removes the element last returned by next(), through the wrapped iterator.
     *
     * @throws IllegalStateException if hasNext() has read ahead since that next().
     */
    public void remove(){
        if (_fetchedAhead) {
            throw new IllegalStateException("remove() after hasNext()");
        }
        _iter.remove();
    }

    private void fetchNext() {
        // Rejected items are consumed and dropped until one is accepted or the source is
        // exhausted.
        while (_next == NOTHING && _iter.hasNext()) {
            Object item = _iter.next();
            _fetchedAhead = true;
            if (accept(item)) {
                _next = replace(item);
            }
        }
    }

    /**
     * Decides whether item will be returned when an item from the wrapped
     * iterator is passed through to this iterator's next(). If item is
     * to be hidden from the users of this iterator simply return false.
     */
    protected abstract boolean accept(Object item);

    /**
     * If an item from the wrapped iterator is passed through this iterator
     * then the return value of this method will be returned by the next()
     * call.
     */
    protected abstract Object replace(Object item);

}
