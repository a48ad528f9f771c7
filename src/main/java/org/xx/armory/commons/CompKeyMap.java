package org.xx.armory.commons;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are paths: a dotted key such as {@code a.b} is kept as the key {@code b} of a map
 * nested under {@code a}. {@link #get(Object)}, {@link #put(String, Object)}, {@link #remove(Object)}
 * and {@link #containsKey(Object)} take the full path; {@link #keySet()} and {@link #size()} see the
 * first segments only.
 */
public class CompKeyMap extends AbstractMap<String, Object> {
    // =========================================================
    // Fields
    private static final char SEPARATOR = '.';

    private final Map<String, Object> data = new LinkedHashMap<>();

    // =========================================================
    // Constructors
    public CompKeyMap() {
    }

    // =========================================================
    // Methods
    /**
     * Finds the map nested under the first segment of the key.
     *
     * @param key
     *            the full path.
     * @param create
     *            whether a missing nested map is created.
     * @return the nested map, or {@code null} if there is none.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> child(String key, boolean create) {
        // Only the first dot splits: "a.b.c" gives head "a" and tail "b.c", which the nested map
        // splits again. A key starting with a dot has head "".
        final String head = key.substring(0, key.indexOf(SEPARATOR));
        final Object child = this.data.get(head);
        // A non-map value under the head is replaced by a new nested map when creating, and the
        // old value is lost; otherwise the lookup finds nothing.
        if (child instanceof Map) {
            return (Map<String, Object>) child;
        } else if (create) {
            // Nested maps are CompKeyMaps, so deeper paths keep splitting.
            final Map<String, Object> result = new CompKeyMap();
            this.data.put(head, result);
            return result;
        } else {
            return null;
        }
    }

    private static String tail(String key) {
        return key.substring(key.indexOf(SEPARATOR) + 1);
    }

    @Override
    public Object get(Object key) {
        // A null key is looked up as "null".
        final String k = String.valueOf(key);
        if (k.indexOf(SEPARATOR) < 0) {
            return this.data.get(k);
        }
        final Map<String, Object> child = child(k, false);
        return child != null ? child.get(tail(k)) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        final String k = String.valueOf(key);
        if (k.indexOf(SEPARATOR) < 0) {
            return this.data.containsKey(k);
        }
        final Map<String, Object> child = child(k, false);
        return child != null && child.containsKey(tail(k));
    }

    @Override
    public Object put(String key, Object value) {
        // Unlike get and remove, put rejects a null key.
        Validators.notNull(key, "key");
        if (key.indexOf(SEPARATOR) < 0) {
            return this.data.put(key, value);
        }
        return child(key, true).put(tail(key), value);
    }

    @Override
    public Object remove(Object key) {
        final String k = String.valueOf(key);
        if (k.indexOf(SEPARATOR) < 0) {
            return this.data.remove(k);
        }
        final Map<String, Object> child = child(k, false);
        return child != null ? child.remove(tail(k)) : null;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Only the top level is exposed: after put("a.b", 1) and put("a.c", 2), size() is 1 and
        // the one key is "a".
        return this.data.entrySet();
    }
}
