package org.xx.armory.data;

import java.util.Objects;

/**
 * A key-value pair of a dictionary, with the key of its parent item.
 */
public final class DictItem {

    private final String key;

    private final String value;

    private final String parentKey;

    /**
     * @param key key of the item.
     * @param value value of the item.
     * @param parentKey key of the parent item, <code>null</code> if there is none.
     */
    public DictItem(final String key, final String value, final String parentKey) {
        this.key = key;
        this.value = value;
        // null when the item has no parent.
        this.parentKey = parentKey;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getParentKey() {
        return parentKey;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DictItem)) {
            return false;
        }
        final DictItem other = (DictItem) obj;
        // All three fields count, so the same key and value under different parents are different
        // items. Null fields equal each other.
        return Objects.equals(key, other.key) && Objects.equals(value, other.value)
                && Objects.equals(parentKey, other.parentKey);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals.
        return Objects.hash(key, value, parentKey);
    }

    @Override
    public String toString() {
        return "DictItem [key=" + key + ", value=" + value + ", parentKey=" + parentKey + "]";
    }
}
