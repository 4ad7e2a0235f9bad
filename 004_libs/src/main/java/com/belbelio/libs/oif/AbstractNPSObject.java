package com.belbelio.libs.oif;

import java.util.Date;
import java.util.Map;

/**
 * Base class for OIF objects that are managed via the CMS. It
 * does not force the implementation to offer an bean style API but instead
 * gives the ability to combine different interfaces to the same objects.
 */
public abstract class AbstractNPSObject implements NPSObject {

    /**
     * Set once at construction and never reassigned; toString prints it to tell apart instances of
     * the same class.
     */
    private Date _instanceCreationDate = new Date();
    private Map _cache = null;
    private String _key = null;

    protected AbstractNPSObject() {
    }

    /**
     * @return The date when this instance was created.
     */
    public final Date getInstanceCreationDate() {
        return _instanceCreationDate;
    }

    /**
     * Stores the current instance in the cache. The given key is taken to find
     * the instance later on. The map is taken to find out, if the same instance 
     * (aka the same java object) is still referenced by the cache - that is,
     * instance and the instance stored for the given key are the same java 
     * objects.
     * 
     * @param cache A map storing instances of AbstractNPSObject for the given key. The 
     * cache must no be null.
     * @param key The unique key of the given instance.
     */
    public final void storeInCache(Map cache, String key) {
        // A second call would repoint _cache and _key without removing the earlier entry, so each
        // instance may be stored only once; the check only runs with assertions enabled.
        assert _cache == null;
        _cache = cache;
        _key = key;
        // Overwrites whatever instance was stored under this key, which makes that older instance
        // report isValid() false from then on.
        _cache.put(_key, this);
    }

    /**
     * Returns true if this object is still the valid object accessible by its identifier.
     */
    public final boolean isValid() {
        // Objects never stored in a cache count as valid for their whole lifetime.
        if (_cache == null) { // The object was not stored in cache at all.
            return true;
        }

        return isCached();
    }

    private boolean isCached() {
        // Identity comparison on purpose: an equal but distinct object now stored under the key
        // means this instance has been replaced.
        if (this == _cache.get(_key)) {
            return true;
        }

        return false;
    }

    public final void ensureValidity() throws IllegalStateException {
        if (!isValid()) {
            throw new IllegalStateException("Attempted to use an invalid object: " + this);
        }
    }

    public String toString() {
        // Calls isValid(), so printing an object never throws even when it has become invalid;
        // ensureValidity relies on this for its message.
        return getClass().getName() + ":" + _instanceCreationDate + ":" + (isValid() ? "valid" : "INVALID");
    }

}
