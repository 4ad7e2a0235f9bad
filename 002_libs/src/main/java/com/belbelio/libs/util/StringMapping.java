/*
 * Maps string keys to string arrays, keeping each key's values in the order they were added.
 * Writes through setValues, setMap and the StringMapping form of append go via store, which checks
 * the key, rejects null arrays, runs assertValidValue on each value and keeps a private copy of
 * the array. set and the single-value append check the value themselves. Readers get unmodifiable
 * views of the keys and the map, while getValues hands out the stored array itself, so writing
 * into that array changes the mapping.
 */
package com.belbelio.libs.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * map from name to string array
 */
public class StringMapping {

    private Map _map;

    public StringMapping() {
        _map = new HashMap();
    }

    public StringMapping(StringMapping m) {
        // The new map holds the same array objects as m, since this copy does not go through
        // store.
        _map = new HashMap(m.getMap());
    }

    public StringMapping(Map map) {
        // setMap does the checks, so a null map or a non-array value makes construction fail.
        this();
        setMap(map);
    }

    public void append(StringMapping map) {
        Iterator i = map.getKeys().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            String[] values = map.getValues(key);
            if (containsKey(key)) {
                // Existing values come first: a=[x] here and a=[y] in map give a=[x, y]; setValues
                // then stores a copy of the joined array.
                values = join(getValues(key), values);
            }
            setValues(key, values);
        }
    }

    public boolean containsKey(String key) {
        assertValidKey(key);
        return _map.containsKey(key);
    }

    public Set getKeys() {
        return Collections.unmodifiableSet(_map.keySet());
    }

    /**
     * @param key key
     * @return first value or <code>null</code>
     */
    public String get(String key) {
        assertValidKey(key);
        String[] value = getValues(key);
        // Only the first element is read; a missing key gives null.
        return (value == null ? null : value[0]);
    }

    public void set(String key, String value) {
        assertValidKey(key);
        assertValidValue(value);
        _map.put(key, new String[] {value});
    }

    public void append(String key, String value) {
        assertValidKey(key);
        assertValidValue(value);
        // A missing key starts a one-element array; otherwise the array grows by one, e.g. [x]
        // plus y gives [x, y].
        setValues(key, append(getValues(key), value));
    }

    /**
     * @param key key
     * @return string array associated with <code>key</code> or <code>null</code> if
     * such a mapping does not exist.
     */
    public String[] getValues(String key) {
        assertValidKey(key);
        return (String[]) _map.get(key);
    }

    /**
     * @param key key
     * @param values associated string array
     */
    public void setValues(String key, String[] values) {
        assertValidKey(key);
        store(key, values);
    }

    public void remove(String key) {
        assertValidKey(key);
        _map.remove(key);
    }

    public Map getMap() {
        return Collections.unmodifiableMap(_map);
    }

    public void setMap(Map map) {
        if (map == null) {
            throw new IllegalArgumentException("map must not be null");
        }
        // The old entries are cleared first, so an invalid entry found midway leaves only the
        // entries stored before it.
        _map.clear();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Object value = entry.getValue();
            if (!(value instanceof String[])) {
                throw new IllegalArgumentException("value must be string array");
            }
            store(entry.getKey(), (String[]) value);
        }
    }

    public boolean isEmpty() {
        return _map.isEmpty();
    }

    public void removeDuplicates(StringMapping map) {
        for (Iterator i = map.getMap().keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            String[] value = getValues(key);
            // A key is dropped only when both arrays hold equal elements in the same order; keys
            // absent here are left alone.
            if (value != null && Arrays.equals(value, map.getValues(key))) {
                remove(key);
            }
        }
    }

    public void removeAll(Set keys) {
        // Keys go straight to the key set without assertValidKey, so non-string entries in keys
        // simply match nothing.
        _map.keySet().removeAll(keys);
    }

    public void clear() {
        _map.clear();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The name is printed without its package, so a subclass prints its own simple name.
        buffer.append(Util.getClassName(getClass()));
        buffer.append("[");
        for (Iterator i = _map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            buffer.append(entry.getKey());
            buffer.append("=");
            buffer.append(Arrays.asList((String[]) entry.getValue()));
            if (i.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    private void store(Object key, String[] values) {
        assertValidKey(key);
        assertNotNull(values);
        assertValidValues(values);
        // Copying means later changes to the caller's array do not reach the mapping.
        _map.put(key, copyOf(values));
    }

    private void assertNotNull(String[] values) {
        if (values == null) {
            throw new IllegalArgumentException("array value must not be null");
        }
    }

    private static void assertValidKey(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        if (!(key instanceof String)) {
            throw new IllegalArgumentException("key must be string");
        }
    }

    /**
     * Hook called for every value written by set, append and store; it does nothing here, so any
     * value, null included, passes unless a subclass overrides it.
     */
    protected void assertValidValue(Object value) {
    }

    private void assertValidValues(String[] values) {
        for (int i = 0; i < values.length; i++) {
            assertValidValue(values[i]);
        }
    }

    private static String[] copyOf(String[] s) {
        String[] result = new String[s.length];
        System.arraycopy(s, 0, result, 0, s.length);
        return result;
    }

    private static String[] join(String[] s1, String[] s2) {
        String[] result = new String[s1.length + s2.length];
        System.arraycopy(s1, 0, result, 0, s1.length);
        System.arraycopy(s2, 0, result, s1.length, s2.length);
        return result;
    }

    private static String[] append(String[] s, String value) {
        String[] tmp = new String[] {value};
        // A null array, as for a missing key, is replaced by just the new value instead of being
        // joined.
        return (s == null ? tmp : join(s, tmp));
    }
}
