package com.belbelio.libs.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p><code>FilteredIterator</code> wraps an iterator and <code>accept()</code>s or <code>replace()</code>s
 * each of it's elements.</p>
 * </p><code>accept()</code> decides which elements of the wrapped iterator this iterator returns.<p>
 * <p><code>replace()</code can be used to return a new (different) object for
 * the one returned by the wrapped iterator. The new object has to be able to
 * be cast to the same type as the old object (usually, given java's type
 * erasure, it is enough that it is a subclass)</p>
 * <p>Note that <code>hasNext()</code> has a sideffect: it
 * actually fetches the next element from the wrapped iterator. This might be a
 * bad design but it is very easy and efficient.<p>
 * <p><code>remove()</code> will be forwarded to the wrapped iterator; after <code>hasNext()</code>
 * has fetched ahead it throws <code>IllegalStateException</code>.</p>
 */
public abstract class FilteredIterator<E> implements Iterator<E> {

	private final Iterator<E> _iter;
	private E _next;
	private boolean _hasNext;
	private boolean _fetchedAhead;

	public FilteredIterator(Iterator<E> i) {
		if (i == null) {
			throw new NullPointerException("wrapped iterator must not be null");
		}
		_iter = i;
		_next = null;
		_hasNext = false;
	}

	public boolean hasNext() {
		// Fetches only when no accepted element is waiting, so asking twice skips nothing.
		if (!_hasNext) {
			fetchNext();
		}
		return _hasNext;
	}

	public E next() {
		try {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return _next;
		} finally {
			_next =  null;
			_hasNext = false;
			_fetchedAhead = false;
		}
	}

	public void remove() {
		// Once hasNext has moved the wrapped iterator past the element given to the caller, that
		// element can no longer be removed through it.
		if (_fetchedAhead) {
			throw new IllegalStateException("remove() after hasNext()");
		}
		_iter.remove();
	}

	private void fetchNext() {
		// Stops at the first accepted element; rejected ones are consumed and skipped for good.
		for (_hasNext = false; !_hasNext && _iter.hasNext();) {
			E item =  _iter.next();
			_fetchedAhead = true;
			if (accept(item)) {
				_hasNext = true;
				_next = replace(item);
			}
		}
	}

	/**
	 * @param item element to be decide about
	 * @return false if this element should not be handed to a user, true if it should be
	 */
	protected abstract boolean accept(E item);

	/**
	 * @param item original element
	 * @return returns a new element or subclass to hand to user.
	 */
	protected abstract E replace(E item);

}
