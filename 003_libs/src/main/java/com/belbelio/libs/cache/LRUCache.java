package com.belbelio.libs.cache;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A least-recently-used cache implementation. It starts dropping old entries when the
 * maximum capacity is reached and evicts stale entries when accessed or inserted. Inserts
 * over capacity result in the cache dropping the least recently used entry.
 * <p/>
 * All objects stored in the cache are optionally checked to see whether they implement the
 * {@link Data} interface. If so, the <code>destroy()</code> method is called on the data
 * when the data is dropped from the cache.
 *
 * <strong>Concurrency Semantics:</strong>This class is not thread safe, i.e. it is not designed
 * for multiple threads trying to access the cache at the same time.
 */
public class LRUCache {

	// -- static members ------------------------------------------------------------------------------------------------------------------------------------

	private static Log _log = LogFactory.getLog(LRUCache.class);

	// -- member variables ----------------------------------------------------------------------------------------------------------------------------------

	private HashMap _entries;
	/**
	 * The list runs from _first to _last in order of last access; _entries and the list must
	 * always hold the same items, and _currentSize must match their count.
	 */
	private ListItem _first;		// most recently used entry
	private ListItem _last;			// least recently used entry
	private int _maxSize;
	private int _currentSize;
	private long _timeout;

	// -- constructors --------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Creates an empty LRUCache with a given max size.
	 *
	 * @param maxSize the maximum size of the cache, must be positive.
	 * @param timeout the number of milliseconds until an entry expires, must be positive.
	 */
	public LRUCache(int maxSize, long timeout) {
		_log.debug("Constructing LRU cache with max size " + maxSize + " and timeout " + timeout);
		if (maxSize < 1) {
			throw new IllegalArgumentException("The maximum size must be at least one.");
		}
		if (timeout < 1) {
			throw new IllegalArgumentException("The timeout must be at least one.");
		}
		_maxSize = maxSize;
		_timeout = timeout;
		_entries = new HashMap(maxSize);
	}

	// -- public non static methods -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves an object from the cache. Returns <code>null</code> if the object cannot be
	 * found or is stale. In either case all stale entries are evicted. A stale
	 * object is one that has not been accessed for at least the timeout period.
	 *
	 * @param key the key of the object to be retrieved.
	 * @return the object or <code>null</code> if not in the cache.
	 */
	public Object get(Object key) {
		// Expiry runs before the lookup, so a stale entry is dropped instead of being returned.
		expireEntries();
		ListItem entry = (ListItem) _entries.get(key);
		if (entry != null) {
			_log.debug("Cache hit: " + key);
			removeFromList(entry);
			setExpirationTime(entry);
			addFirstToList(entry);
			return entry.value;
		}
		_log.debug("Cache miss: " + key);
		return null;
	}

	/**
	 * Adds an object to the cache. Stale entries are evicted. When the cache is full, the
	 * entry least recently used is evicted. The method cannot be called with <code>null</code>
	 * as any indexing parameter.
	 *
	 * @param key the objects index.
	 * @param value the object to be placed in the cache.
	 */
	public void put(Object key, Object value) {
		_log.debug("Putting: " + key);
		ListItem entry = (ListItem) _entries.get(key);
		if (entry != null) {
			// An existing key is unlinked first so it can be relinked at the head below; size is
			// unchanged and the old value is replaced without destroy being called.
			removeFromList(entry);
			entry.value = value;
		} else {
			entry = new ListItem(key, value);
			_entries.put(key, entry);

			++_currentSize;
			// Since size can exceed the maximum by at most one, only a single eviction from the
			// tail is needed; the new entry is not yet linked, so it cannot be the one dropped.
			if (_currentSize > _maxSize) {
				_log.debug("Cache full. Dropping oldest entry: " + _last.key);
				if (_last.value instanceof Data) {
					((Data) _last.value).destroy();
				}
				_entries.remove(_last.key);
				removeFromList(_last);
				--_currentSize;
			}
		}

		setExpirationTime(entry);
		addFirstToList(entry);

		expireEntries();
	}

	/**
	 * Returns the current size.
	 */
	public int getSize() {
		return _currentSize;
	}

	/**
	 * Destroys all entries in the cache calling <code>destroy()</code> on all cache entries
	 * that implement the {@link Data} interface.
	 */
	public void destroy() {
		// Walks tail to head, destroying each Data value and emptying the map, leaving the cache
		// empty but still usable.
		ListItem current = _last;
		while (current != null) {
			_log.debug("Destroying: " + current.key);
			if (current.value instanceof Data) {
				((Data) current.value).destroy();
			}
			_entries.remove(current.key);

			ListItem previous = current.previous;
			if (previous != null) {
				previous.next = null;
			} else {
				_first = null;
			}
			_last = previous;
			current = previous;
			--_currentSize;
		}
	}

	// -- private non static methods ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Sets the expiration time of the current time plus the timeout value.
	 *
	 * @see #expireEntries()
	 */
	private void setExpirationTime(ListItem item) {
		item.expirationTime = _timeout + System.currentTimeMillis();
	}

	/**
	 * Scans from the tail only while entries are stale, relying on expiration times never
	 * decreasing from tail to head; this holds because each touch moves an entry to the head with
	 * the newest time.
	 */
	private void expireEntries() {
		long currentTime = System.currentTimeMillis();
		ListItem current = _last;
		while ((current != null) && (current.expirationTime <= currentTime)) {
			_log.debug("Expiring: " + current.key);
			if (current.value instanceof Data) {
				((Data) current.value).destroy();
			}
			_entries.remove(current.key);

			ListItem previous = current.previous;
			if (previous != null) {
				previous.next = null;
			} else {
				_first = null;
			}
			_last = previous;
			current = previous;
			--_currentSize;
		}
	}

	private void addFirstToList(ListItem item) {
		if (_first == null) {
			_first = _last = item;
		} else {
			_first.previous = item;
			item.next = _first;
			_first = item;
		}
	}

	private void removeFromList(ListItem item) {
		ListItem previous = item.previous;
		ListItem next = item.next;

		if (previous != null) {
			previous.next = next;
		} else {
			_first = next;
		}

		if (next != null) {
			next.previous = previous;
		} else {
			_last = previous;
		}

		// Links are cleared so addFirstToList can relink the item without stale pointers.
		item.previous = null;
		item.next = null;
	}

	// -- public non static methods -------------------------------------------------------------------------------------------------------------------------

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (ListItem current = _first; current != null; current = current.next) {
			if (current != _first) {
				sb.append(", ");
			}
			sb.append(current.key.toString());
		}
		return "List = { " + sb.toString() + "}, hash = " + _entries;
	}

	// -- inner classes -------------------------------------------------------------------------------------------------------------------------------------

	// -- entries ------------------------

	/**
	 * Convenience inner class for storing items in a cache.
	 */
	protected static class ListItem {
		Object value;
		Object key;

		long expirationTime;
		ListItem previous;
		ListItem next;

		ListItem(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		public String toString() {
			return "{ key=" + key + ", value=" + value + ", expirationTime= " + expirationTime + " }";
		}
	}
}
