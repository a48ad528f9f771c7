/*
 * Collects key-value pairs in insertion order and copies them into a new HashMap, LinkedHashMap or
 * TreeMap on each build call, so one builder can produce several independent maps.
 */
package org.xx.armory.commons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 便于编码时初始化复杂数据结果Map实现类(仅特定编码情况有使用价值)。
 */
public class MapBuilder<K, V> {

    private static class Entry<K, V> {
        private K key;
        private V value;
        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }
        public K getKey() {
            return key;
        }
        public V getValue() {
            return value;
        }
    }
    /**
     * Duplicate keys are all kept here; fillMap puts them in order, so the last value given for a
     * key wins.
     */
    private List<Entry<K, V>> entries = new ArrayList<Entry<K, V>>();

    public MapBuilder<K, V> put(K key, V value) {
        this.entries.add(new Entry<K, V>(key, value));
        return this;
    }

    public HashMap<K, V> buildHashMap() {
        HashMap<K, V> ret = new HashMap<>();
        fillMap(this.entries, ret);
        return ret;
    }

    public LinkedHashMap<K, V> buildLinkedHashMap() {
        LinkedHashMap<K, V> ret = new LinkedHashMap<>();
        fillMap(this.entries, ret);
        return ret;
    }

    public TreeMap<K, V> buildTreeMap() {
        // A null comparator means natural key ordering, so the keys must be Comparable.
        return buildTreeMap(null);
    }

    public TreeMap<K, V> buildTreeMap(Comparator<? super K> comparator) {

        TreeMap<K, V> ret = new TreeMap<>(comparator);
        fillMap(this.entries, ret);
        return ret;

    }

    /**
     * Each target map's own rules apply here, e.g. a TreeMap with natural ordering rejects a null
     * key with NullPointerException.
     */
    private static <K, V> void fillMap(List<Entry<K, V>> src, Map<K, V> dst) {
        for(Entry<K, V> entry : src) {
            dst.put(entry.getKey(), entry.getValue());
        }
    }

}
