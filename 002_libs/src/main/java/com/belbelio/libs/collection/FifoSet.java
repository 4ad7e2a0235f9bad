package com.belbelio.libs.collection;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * <code>FifoSet</code> collects objects until a given maximum size is reached.
 * If the maximum size is reached, the oldest object will be removed before a
 * new was added.
 *
 * Adding an object equal to the newest object multiple times has no
 * influence to the collection. That means, it is not possible to evict other
 * elements if the newest element is added a second time.
 */
public class FifoSet<E> extends LinkedHashSet<E> {

	private static final long serialVersionUID = 650L;

	private final int _maxSize;

	/**
	 * Creates an empty <tt>FifoSet</tt> with the specified maximum size.
	 *
	 * @param maxSize the maximum size of the set, that is the limit to which
	 * new elements can be added
	 */
	public FifoSet(int maxSize) {
		// The initial capacity equals the maximum size with the default load factor.
		super(maxSize, 0.75f);
		_maxSize = maxSize;
	}

	public boolean add(E o) {
		/* Objects are compared by equals(). The old element will be removed
		 * and the new one added "to the end" of the set.
		 */
		boolean removed = false;
		// An equal element is removed first so the re-added one moves to the newest position.
		for (Iterator<E> i = iterator(); !removed && i.hasNext();) {
			if (i.next().equals(o)) {
				i.remove();
				removed = true;
			}
		}

		// Evicting after the removal means re-adding an existing element never evicts another one.
		if (size() == _maxSize) {
			remove(iterator().next());
		}
		// Returns false when o was already present, even though it was moved to the end.
		return super.add(o) && !removed;
	}
}
