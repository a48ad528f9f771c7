package org.xx.armory.commons;

import java.util.Objects;

/**
 * An element of a sequence paired with its index, as {@link MiscUtils#enumerate(Iterable)} yields it.
 *
 * @param <E>
 *            The type of the element.
 */
public final class IndexedElement<E> {
    // =========================================================
    // Fields
    public final int index;

    /**
     * The reference is final, but the element is not copied, so it is only as immutable as E.
     */
    public final E value;

    // =========================================================
    // Constructors
    public IndexedElement(int index, E value) {
        this.index = index;
        this.value = value;
    }

    // =========================================================
    // Methods
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IndexedElement)) {
            return false;
        }
        final IndexedElement<?> other = (IndexedElement<?>) obj;
        return this.index == other.index && Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal elements hash alike.
        return Objects.hash(this.index, this.value);
    }

    @Override
    public String toString() {
        // Index 2 with value "x" prints as "[2]x".
        return "[" + this.index + "]" + this.value;
    }
}
