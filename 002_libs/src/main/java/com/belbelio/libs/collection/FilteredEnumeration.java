package com.belbelio.libs.collection;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * <p><code>FilteredEnumeration</code> wraps an enumeration and <code>accept()</code>s or <code>replace()</code>s
 * each of it's elements.</p>
 * </p><code>accept()</code> decides which elements of the wrapped enumeration this
 * enumeration returns.<p>
 * <p><code>replace()</code can be used to return a new (different) object for
 * the one returned by the wrapped enumeration. The new object has to be able to
 * be cast to the same type as the old object (usually, given java's type
 * erasure, it is enough that it is a subclass)</p>
 * <p>Note that the initial <code>hasMoreElements()</code> implies <code>next()</code>.
 * This might be a bad design but it is very easy and efficient.</p>
 * <p>This might be seen as a special case of <code>FilteredIterator</code>.
 * But there are enumerations which are no iterators...</p>
 */
public abstract class FilteredEnumeration<E> implements Enumeration<E> {

	private final Enumeration<E> _enum;
	private E _next;
	private boolean _hasMoreElements;
	private boolean _fetched;

	public FilteredEnumeration(Enumeration<E> e) {
		if (e == null) {
			throw new NullPointerException("wrapped enumeration must not be null");
		}
		_enum = e;
		_next = null;
		// This value is overwritten by the first fetchNext call, so it has no lasting effect.
		_hasMoreElements = e.hasMoreElements();
	}

	public boolean hasMoreElements() {
		// The first call after a nextElement consumes wrapped elements until one is accepted;
		// further calls reuse that element.
		fetchNext();
		return _hasMoreElements;
	}

	/**
	 * Returns the element looked ahead by hasMoreElements, or fetches the next one if none is
	 * pending.
	 */
	public E nextElement() throws NoSuchElementException {
		try {
			fetchNext();
			if (!_hasMoreElements) {
				throw new NoSuchElementException();
			}
			return _next;
		} finally {
			// Clearing _next after return drops the reference so the returned element is not
			// retained.
			_next =  null;
			_fetched = false;
		}
	}

	private void fetchNext() {
		if (_fetched) {
			return;
		}
		_fetched = true;
		// Resets the flag and pulls wrapped elements until accept passes one or the source is
		// exhausted; only accepted items reach replace.
		for (_hasMoreElements = false;
				!_hasMoreElements && _enum.hasMoreElements();) {
			E item =  _enum.nextElement();
			if (accept(item)) {
				_hasMoreElements = true;
				_next = replace(item);
			}
		}
	}

	/**
	 * @param item element to be decide about
	 * @return false if this element will not be handed to a user, true if it should be
	 */
	protected abstract boolean accept(E item);

	/**
	 * @param item original element
	 * @return returns a new element or subclass to hand to user.
	 */
	protected abstract E replace(E item);

}
