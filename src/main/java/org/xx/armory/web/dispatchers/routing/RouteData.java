package org.xx.armory.web.dispatchers.routing;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Defines a data holder object.
 */
public class RouteData implements Map<String, String> {
    /**
     * Creates a <code>RouteData</code> instance.
     * @param route
     *     The route definition object.
     */
    public RouteData(Route route) {
        // Route may be null, as for the empty defaults and restrictions holders built in the route
        // constructor.
        this.route = route;
    }

    /**
     * Gets the route definition object.
     * @return
     *     The route definition object.
     */
    public Route getRoute() {
        return this.route;
    }

    /**
     * Keys compare case-insensitively, so "Id" and "id" are the same placeholder.
     */
    private final TreeMap<String, String> innerData =
        new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private final Route route;

    /* (non-Javadoc)
     * @see java.util.Map#clear()
     */
    @Override
    public void clear() {
        innerData.clear();
    }

    /* (non-Javadoc)
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(Object key) {
        return innerData.containsKey(key);
    }

    /* (non-Javadoc)
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    @Override
    public boolean containsValue(Object value) {
        return innerData.containsValue(value);
    }

    /* (non-Javadoc)
     * @see java.util.Map#entrySet()
     */
    @Override
    public Set<java.util.Map.Entry<String, String>> entrySet() {
        return innerData.entrySet();
    }

    /**
     * Gets a place holder value.
     * @param key
     *    The place holder name.
     * @return
     *    The value specified by the place holder name.<br>
     *    An empty string if the place holder name has not been found.
     */
    public String get(Object key) {
        // Unlike a plain map, a missing key returns "" instead of null.
        return get(key, "");
    }

    /**
     * Gets a place holder value.
     * @param key
     *    The place holder name.
     * @param default_
     *    Default value.
     * @return
     *    The value specified by the place holder name.<br>
     *    The default value if the place holder name has not been found.
     */
    public String get(Object key, String default_) {
        // A key stored with a null value also yields the default.
        String v = innerData.get(key);
        return (v == null ? default_ : v);
    }

    /* (non-Javadoc)
     * @see java.util.Map#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return innerData.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.util.Map#keySet()
     */
    @Override
    public Set<String> keySet() {
        return innerData.keySet();
    }

    /**
     * Sets a place holder value.
     * @param key
     *    The place holder name.
     * @param value
     *    The new place holder value.
     */
    public String put(String key, String value) {
        return innerData.put(key, value);
    }

    /* (non-Javadoc)
     * @see java.util.Map#putAll(java.util.Map)
     */
    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        innerData.putAll(map);
    }

    /**
     * Removes a place holder value.
     * @param key
     *    The place holder name.
     */
    public String remove(Object key) {
        return innerData.remove(key);
    }

    /**
     * Gets the count of place holder values.
     * @return
     *    How many place holders exists.
     */
    public int size() {
        return innerData.size();
    }

    /**
     * Gets the values of place holders.
     * @return
     *    A collection of place holder values.
     */
    public Collection<String> values() {
        return innerData.values();
    }

}
