package com.belbelio.libs.collection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AgingMap {

    //-- instance variables -----------------------

    Map _entries;
    private long _defaultMaxAge;
    private final Clock _clock;

    //-- constructors -----------------------------

    /**
     * Creates a map that forgets a objects after
     * maxAge ms. If maxAge is IMMORTAL objects will be remembered forever.
     */
    public AgingMap(long maxAge) {
        // A null clock makes the package-private constructor fall back to the system clock.
        this(maxAge, null);
    }


    /**
     * Creates a map that forgets a objects after
     * maxAge ms. If maxAge is IMMORTAL objects will be remembered forever.
     */
    AgingMap(long maxAge, Clock clock) {
        _defaultMaxAge = maxAge;
        _entries = new HashMap();
        if (clock == null) {
            // Tests pass their own Clock so expiry can be driven without waiting on real time.
            clock = new Clock() {
                public long currentTimeMillis() {
                    return System.currentTimeMillis();
                }
            };
        }
        _clock = clock;
    }


    //-- methods ----------------------------------

    public synchronized long getDefaultMaxAge() {
        return _defaultMaxAge;
    }

    public synchronized long getMaxAge(Object key) {
        Entry entry = getEntry(key);
        return (entry != null) ? entry.getMaxAge() : _defaultMaxAge;
    }

    public synchronized void setMaxAge(Object key, long maxAge) {
        Entry entry = getEntry(key);
        if (entry != null) {
            entry.setMaxAge(maxAge);
        }
    }


    public synchronized String toString() {
        // Expired entries are purged first so the printed map lists only live entries.
        cleanup();
        return (new StringBuffer()).append("Aging map containing: ")
                                   .append(_entries)
                                   .toString();
    }


    /**
     * Insert or update an object
     */
    public synchronized void put(Object key, Object value) {
        put(key, value, _defaultMaxAge);
    }

    /**
     * Insert or update an object
     */
    public synchronized void put(Object key, Object value, long maxAge) {
        // A new Entry always restarts the age, even when it overwrites an existing key.
        Entry entry = new Entry(value, maxAge);
        _entries.put(key, entry);
    }

    /**
     * Return the object referenced with key or null.
     */
    public synchronized Object get(Object key) {
        Entry entry = getEntry(key);
        return (entry != null) ? entry.getValue() : null;
    }

    /**
     * Remove and return entry identified by key.
     */
    public synchronized Object remove(Object key) {
        // A stored null value cannot be told apart from a missing key here, so such an entry is
        // never removed by this method.
        Object value = get(key);
        if (value != null) {
            _entries.remove(key);
        }
        return value;
    }

    /**
     * Refresh the object referenced with key in
     * order to reset its aging expiration time.
     */
    public synchronized void refresh(Object key) {
        // This reads the raw map on purpose and skips the expiry check, so an entry that has
        // expired but has not been cleaned up yet gets revived with a fresh expiration time.
        Entry entry = (Entry) _entries.get(key);
        if (entry != null) {
            entry.refresh();
        }
    }

    /**
     * An entry is expired only when its expiration time is strictly before now, so at exactly the
     * expiration millisecond it is still returned. Expired entries are dropped here on lookup, so
     * get, getMaxAge and setMaxAge never see them.
     */
    private synchronized Entry getEntry(Object key) {
        Entry entry = (Entry) _entries.get(key);
        if ((entry != null)
            && (entry.getMaxAge() != IMMORTAL)
            && (entry.getExpirationTime() < _clock.currentTimeMillis()))
        {
            _entries.remove(key);
            entry = null;
        }
        return entry;
    }

    /**
     * One reference time is used for the whole pass, so every entry is judged against the same
     * instant. Entries with an IMMORTAL max age are never removed.
     */
    public synchronized void cleanup() {
        long referenceTime = _clock.currentTimeMillis();
        for (Iterator i = _entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry mapEntry = (Map.Entry) i.next();
            Entry ourEntry = (Entry) mapEntry.getValue();
            if ((ourEntry.getMaxAge() != IMMORTAL)
                && (ourEntry.getExpirationTime() < referenceTime))
            {
                i.remove();
            }
        }
    }

    //-- inner classes ----------------------------

    public interface Clock {
        long currentTimeMillis();
    }

    /**
     * The value of this constant can be used in the
     * AgingMapConstructor. If you set maxAge to this
     * value the objects put in this map will be remembered forever.
     */
    public static final long IMMORTAL = -1L;


    private class Entry {
        private Object _value;
        private long _expirationTime;
        private long _maxAge;

        Entry(Object value, long maxAge) {
            _value = value;
            _maxAge = maxAge;
            refresh();
        }

        // this is the reason why this class is an inner class - we
        // need our enclosing maps current time
        public void setMaxAge(long maxAge) {
            // An entry that was IMMORTAL has no meaningful expiration time, so its age is counted
            // from now. Otherwise the expiration is shifted by the change in max age. For example,
            // expiring at 1000 with max age 300 and then set to 500, it moves to 1200.
            if (_maxAge == IMMORTAL) {
                _expirationTime = _clock.currentTimeMillis() + maxAge;
            }
            else {
                _expirationTime += (maxAge - _maxAge);
            }
            _maxAge = maxAge;
        }

        public long getMaxAge() {
            return _maxAge;
        }

        void refresh() {
            // IMMORTAL entries keep their previous expiration time, which is never consulted.
            if (_maxAge != IMMORTAL) {
                _expirationTime = _clock.currentTimeMillis() + _maxAge;
            }
        }

        long getExpirationTime() {
            return _expirationTime;
        }

        Object getValue() {
            return _value;
        }

        public String toString() {
            return (_maxAge == IMMORTAL)
                     ? "IMMORTAL"
                     : String.valueOf(_expirationTime - _clock.currentTimeMillis());
        }
    }

}
