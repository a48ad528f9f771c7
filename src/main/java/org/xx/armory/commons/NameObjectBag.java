/*
 * Map from String keys to values in which every key is lower-cased after Validators.checkString,
 * so lookups ignore case: put("Name", 1) followed by get("NAME") returns 1. Entries live in a
 * LinkedHashMap, so iteration follows first insertion order, and keySet, values and entrySet
 * return its live views, which hold the lower-cased keys.
 */
package org.xx.armory.commons;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NameObjectBag implements Map<String, Object> {
    // =========================================================
    // Static Methods
    static private String ensureKey(String key) {
        return Validators.checkString(key, "key").toLowerCase();
    }

    // =========================================================
    // Fields
    private Map<String, Object> data = new LinkedHashMap<>();

    // =========================================================
    // Constructors
    public NameObjectBag() {
    }

    // =========================================================
    // Methods
    @Override
    final public int size() {
        return data.size();
    }

    @Override
    final public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    final public boolean containsKey(Object key) {
        // Object keys are turned into text with toString before being normalised, so any object
        // whose text matches a stored key finds it; a null key is rejected by Validators.notNull.
        Validators.notNull(key, "key");
        return data.containsKey(ensureKey(key.toString()));
    }

    @Override
    final public boolean containsValue(Object value) {
        return data.containsValue(value);
    }

    @Override
    final public Object get(Object key) {
        Validators.notNull(key, "key");
        return data.get(ensureKey(key.toString()));
    }

    @Override
    final public Object put(String key, Object value) {
        // A key differing only in case from a stored one replaces that entry's value and returns
        // the old value.
        return data.put(ensureKey(key), value);
    }

    @Override
    final public Object remove(Object key) {
        Validators.notNull(key, "key");
        return data.remove(ensureKey(key.toString()));
    }

    @Override
    final public void putAll(Map<? extends String, ? extends Object> m) {
        for (Map.Entry<? extends String, ? extends Object> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    final public void clear() {
        data.clear();
    }

    @Override
    final public Set<String> keySet() {
        return data.keySet();
    }

    @Override
    final public Collection<Object> values() {
        return data.values();
    }

    @Override
    final public Set<Entry<String, Object>> entrySet() {
        return data.entrySet();
    }
}
