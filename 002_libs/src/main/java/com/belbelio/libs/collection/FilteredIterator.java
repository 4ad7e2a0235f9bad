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
 * <p><code>remove()</code> will be forwarded to the wrapped iterator.</p>
 */
public abstract class FilteredIterator<E> implements Iterator<E> {

	private final Iterator<E> _iter;
	private E _next;
	private boolean _hasNext;

	public FilteredIterator(Iterator<E> i) {
		if (i == null) {
			throw new NullPointerException("wrapped iterator must not be null");
		}
		_iter = i;
		_next = null;
		_hasNext = i.hasNext();
	}

	public boolean hasNext() {
		// Advances the wrapped iterator each time it is called, like next.
		fetchNext();
		return _hasNext;
	}

	public E next() {
		try {
			fetchNext();
			if (!_hasNext) {
				throw new NoSuchElementException();
			}
			return _next;
		} finally {
			_next =  null;
		}
	}

	public void remove() {
		// The wrapped iterator may have moved past rejected items, so this removes the last
		// element it returned, which is not always the one given to the caller.
		_iter.remove();
	}

	private void fetchNext() {
		// Stops at the first accepted element; rejected ones are consumed and skipped for good.
		for (_hasNext = false; !_hasNext && _iter.hasNext();) {
			E item =  _iter.next();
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
