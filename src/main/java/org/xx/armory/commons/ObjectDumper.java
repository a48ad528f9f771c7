/*
 * Renders an object graph as a one-line debugging string by recursive reflection. The public dump
 * creates a fresh DumpContext for each call and passes it down every recursive step, and its
 * visited set stops cycles. Numbers, strings, characters, dates and calendars are printed
 * directly; arrays and maps are printed entry by entry, and other objects field by field up their
 * class hierarchy, with getTypeName supplying the label in front of arrays, maps and objects.
 */
package org.xx.armory.commons;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A debugging utility that dumps an object into a formatted string.
 */
public final class ObjectDumper {
    // =========================================================
    // Types
    private static final class DumpContext {
        /**
         * Visited objects are compared by equals and hashCode and are never removed, so an object
         * met twice anywhere in the graph, not only on a cycle, prints as ... the second time, and
         * distinct but equal objects collapse the same way.
         */
        private Set<Object> visited = new HashSet<>();

        public DumpContext() {
        }

        public void add(Object obj) {
            this.visited.add(obj);
        }

        public boolean contains(Object obj) {
            return this.visited.contains(obj);
        }
    }

    private ObjectDumper() {
        assert (false);
    }

    // =========================================================
    // Static Methods
    final static public String dump(Object obj) {
        DumpContext ctx = new DumpContext();
        return dump(ctx, obj);
    }

    final static private String dump(DumpContext ctx, Object obj) {
        if (obj == null) {
            return "null"; //$NON-NLS-1$
        }
        Class<?> clazz = obj.getClass();
        if (clazz.isPrimitive()) {
            // for primitive types, return native representation.
            return String.valueOf(obj);
        }
        if (clazz == Integer.class //
                || clazz == Float.class //
                || clazz == Double.class //
                || clazz == Byte.class //
                || clazz == Long.class //
                || clazz == BigDecimal.class //
                || clazz == Short.class//
                || clazz == Boolean.class //
                || clazz == Void.class) {
            // for boxed primitive types, return native representation.
            return String.valueOf(obj);
        }
        if (clazz == Character.class) {
            // single char
            return "'" + obj + "'"; //$NON-NLS-1$//$NON-NLS-2$
        }
        if (CharSequence.class.isAssignableFrom(clazz)) {
            // for string types, surround by "" and return;
            return "\"" + obj + "\""; //$NON-NLS-1$//$NON-NLS-2$
        }
        if (java.util.Date.class.isAssignableFrom(clazz)) {
            // for date types, surround by "" and return;
            return "Date\"" + obj + "\""; //$NON-NLS-1$//$NON-NLS-2$
        }
        if (java.util.Calendar.class.isAssignableFrom(clazz)) {
            // for calendar types, surround by "" and return;
            return "Calendar\"" + ((java.util.Calendar) obj).getTime() + "\""; //$NON-NLS-1$//$NON-NLS-2$
        }
        // The check is on the fully qualified name and matches Log anywhere in it, so a class such
        // as LogicUnit is also reduced to its name without its fields being walked.
        if (clazz.getName().contains("Log")) {
            // for log objects, return name
            return clazz.getName();
        }
        // This check comes after the scalar cases, so repeated strings and numbers are printed in
        // full every time.
        if (ctx.contains(obj)) {
            // take care of recursive objects.
            return "..."; //$NON-NLS-1$
        } else {
            // mark recursion
            ctx.add(obj);
        }

        // for other types, first handle arrays.
        if (clazz.isArray()) {
            Class<?> componentType = clazz.getComponentType();
            StringBuilder sb = new StringBuilder();
            // Arrays print as component type, length and elements, so new int[]{1, 2} gives
            // int(2)[1,2]. Object elements recurse through dump, so nested arrays and cycles are
            // handled; primitive elements are appended with their boxed toString.
            int length = java.lang.reflect.Array.getLength(obj);
            sb.append(getTypeName(componentType));
            sb.append("(" + length + ")["); //$NON-NLS-1$//$NON-NLS-2$
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append(","); //$NON-NLS-1$
                }
                if (componentType.isPrimitive()) {
                    // primitive type. set value directly
                    sb.append(java.lang.reflect.Array.get(obj, i));
                } else {
                    // non-primitive type, set with dump
                    sb.append(dump(ctx, java.lang.reflect.Array.get(obj, i)));
                }

            }
            sb.append("]"); //$NON-NLS-1$
            return sb.toString();
        }

        // for other types, consider them as structured types.
        // Enumrate fields with its name.
        if (Map.class.isAssignableFrom(clazz)) {
            StringBuilder sb = new StringBuilder();
            Map<?, ?> map = (Map<?, ?>) obj;
            sb.append(getTypeName(clazz));
            sb.append("{"); //$NON-NLS-1$
            boolean first = true;
            for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    sb.append(","); //$NON-NLS-1$
                }
                // Keys are appended with their own toString rather than dumped, so a string key
                // appears without quotes: a HashMap holding a -> "x" prints as HashMap{a:"x"}.
                sb.append(entry.getKey());
                sb.append(":"); //$NON-NLS-1$
                try {
                    sb.append(dump(ctx, entry.getValue()));
                } catch (Exception e) {
                    sb.append("<" + e.toString() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                first = false;
            }
            sb.append("}"); //$NON-NLS-1$
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(getTypeName(clazz));
            // Each class level gets its own pair of braces, from the runtime class up to but not
            // including Object: for B extending A the output reads B{y:...}{x:...}. Public fields
            // get a + prefix, static fields are skipped, and an exception while reading a field is
            // printed inline as <exception text> instead of ending the dump.
            while (true) {
                sb.append("{"); //$NON-NLS-1$
                Field[] fields = clazz.getDeclaredFields();
                boolean first = true;
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers)) {
                        // static fields are skipped.
                        continue;
                    }
                    if (!first) {
                        sb.append(","); //$NON-NLS-1$
                    }
                    if (Modifier.isPublic(modifiers)) {
                        sb.append("+"); //$NON-NLS-1$
                    }
                    sb.append(field.getName());
                    sb.append(":"); //$NON-NLS-1$
                    Object value;
                    try {
                        field.setAccessible(true);
                        value = field.get(obj);
                        sb.append(dump(ctx, value));
                    } catch (Exception e) {
                        sb.append("<" + e.toString() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    first = false;
                }
                sb.append("}"); //$NON-NLS-1$
                clazz = clazz.getSuperclass();
                if (clazz == null || clazz == Object.class) {
                    break;
                }
            }
            return sb.toString();
        }
    }

    /**
     * String and BigDecimal get fixed labels. Other classes use getSimpleName, which is empty for
     * anonymous classes; they then fall back to the binary name from its last . or $, the
     * separator included, so com.x.Foo$1 becomes $1.
     */
    final static private String getTypeName(Class<?> clazz) {
        assert (clazz != null);
        if (clazz == String.class) {
            return "String"; //$NON-NLS-1$
        }
        if (clazz == BigDecimal.class) {
            return "decimal"; //$NON-NLS-1$
        }
        String cName = clazz.getSimpleName();
        if (cName != null && !cName.isEmpty()) {
            return cName;
        }
        String name = clazz.getName();
        int lastDot = name.lastIndexOf('.');
        int lastDollar = name.lastIndexOf('$');
        if (lastDot == -1 && lastDollar == -1) {
            return name;
        }

        int last = lastDot > lastDollar ? lastDot : lastDollar;
        return name.substring(last);
    }
}
