package org.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A JSON array: an ordered sequence of values.
 */
public class JSONArray {
    private final List<Object> list = new ArrayList<>();

    /**
     * Builds an array of the items of a Java array or collection, each turned by
     * {@link JSONObject#wrap(Object)}.
     *
     * @param array
     *            a Java array or a collection.
     * @throws IllegalArgumentException
     *             if {@code array} is neither.
     */
    public JSONArray(Object array) {
        // Items are wrapped now, so later changes to the source are not seen. Items that already
        // are a JSONObject or JSONArray are kept as they are, not copied.
        if (array instanceof Collection) {
            for (final Object item : (Collection<?>) array) {
                this.list.add(JSONObject.wrap(item));
            }
        } else if (array != null && array.getClass().isArray()) {
            // java.lang.reflect.Array also reads primitive arrays and boxes each item: new int[]
            // {1, 2} gives [1,2].
            final int length = Array.getLength(array);
            for (int i = 0; i < length; ++i) {
                this.list.add(JSONObject.wrap(Array.get(array, i)));
            }
        } else {
            throw new IllegalArgumentException("JSONArray initial value should be an array or a collection");
        }
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Writes this array as JSON text.
     *
     * @param indentFactor
     *            the spaces each level is indented by; 0 writes it on one line.
     * @return the JSON text.
     */
    public String toString(int indentFactor) {
        final StringBuilder s = new StringBuilder();
        write(s, indentFactor, 0);
        return s.toString();
    }

    void write(StringBuilder s, int indentFactor, int indent) {
        s.append('[');
        for (int i = 0; i < this.list.size(); ++i) {
            if (i > 0) {
                s.append(',');
            }
            // Each item goes on its own line, one level deeper; with indentFactor 0 nothing is
            // added.
            JSONObject.newLine(s, indentFactor, indent + indentFactor);
            JSONObject.write(this.list.get(i), s, indentFactor, indent + indentFactor);
        }
        // An empty array stays "[]"; [1,2] with indentFactor 2 gives "[\n  1,\n  2\n]".
        if (!this.list.isEmpty()) {
            JSONObject.newLine(s, indentFactor, indent);
        }
        s.append(']');
    }
}
