package org.json;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: names mapped to values, kept in the order they are put. The static methods turn
 * Java values into JSON text.
 */
public class JSONObject {
    /**
     * The JSON {@code null}: equal to itself and to {@code null}.
     */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object obj) {
            return obj == null || obj == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * A value already turned into JSON text, such as a quoted string.
     */
    private static final class Literal {
        /**
         * Holds finished JSON text; wrap returns a Literal unchanged, so a string is never quoted
         * twice.
         */
        private final String text;

        private Literal(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Literal && ((Literal) obj).text.equals(this.text);
        }

        @Override
        public int hashCode() {
            return this.text.hashCode();
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Keeps insertion order; putting an existing name again replaces its value but keeps its
     * place.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /**
     * Puts a value under a name, replacing the one there.
     *
     * @param key
     *            the name.
     * @param value
     *            the value, any Java value that {@link #wrap(Object)} takes.
     * @return this object.
     */
    public JSONObject put(String key, Object value) {
        // The value is stored as given and only wrapped when written, so a map or bean put here is
        // read at toString time.
        this.map.put(key, value);
        return this;
    }

    /**
     * Gets the value put under a name.
     *
     * @param key
     *            the name.
     * @return the value, or {@code null} if there is none.
     */
    public Object get(String key) {
        // Returns the value as stored, not wrapped; a name put with null gives null, just like a
        // missing one.
        return this.map.get(key);
    }

    /**
     * @return the names, in the order they were put.
     */
    public Set<String> keySet() {
        return this.map.keySet();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Writes this object as JSON text.
     *
     * @param indentFactor
     *            the spaces each level is indented by; 0 writes it on one line.
     * @return the JSON text.
     */
    public String toString(int indentFactor) {
        final StringBuilder s = new StringBuilder();
        write(this, s, indentFactor, 0);
        return s.toString();
    }

    /**
     * Turns a Java value into a JSON value: {@code null} into {@link #NULL}, a map into a
     * {@code JSONObject}, an array or collection into a {@link JSONArray}, a number or boolean into
     * itself, a string or character into its quoted text, and any other object (a bean or an enum)
     * into a {@code JSONObject} of its getters.
     *
     * @param object
     *            the value.
     * @return the JSON value, whose {@code toString()} is its JSON text.
     */
    public static Object wrap(Object object) {
        // NULL.equals matches only null and NULL itself, so both become NULL and print as null.
        if (object == null || NULL.equals(object)) {
            return NULL;
        } else if (object instanceof JSONObject || object instanceof JSONArray || object instanceof Literal
                || object instanceof Boolean) {
            return object;
        } else if (object instanceof BigDecimal) {
            // toPlainString never uses an exponent: new BigDecimal("1E+3") is written as 1000. The
            // scale is kept, so 3.50 stays 3.50.
            return new Literal(((BigDecimal) object).toPlainString());
        } else if (object instanceof Number) {
            return new Literal(numberToString((Number) object));
        } else if (object instanceof CharSequence || object instanceof Character) {
            // A Character is written as a one-char string: 'x' gives "x".
            return new Literal(quote(object.toString()));
        } else if (object instanceof Map) {
            final JSONObject result = new JSONObject();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Names come from String.valueOf, so a null key becomes "null". Keys with the same
                // text collapse, and the later entry wins.
                result.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
            }
            return result;
        } else if (object instanceof Collection || object.getClass().isArray()) {
            return new JSONArray(object);
        }
        // Platform classes such as java.util.Date are written as their quoted toString instead of
        // being read as beans.
        final String packageName = object.getClass().getPackageName();
        if (packageName.startsWith("java.") || packageName.startsWith("javax.")) {
            return new Literal(quote(object.toString()));
        }
        return wrapBean(object);
    }

    private static String numberToString(Number number) {
        if (number instanceof Double || number instanceof Float) {
            final double d = number.doubleValue();
            // JSON has no NaN or Infinity, so these are written as null.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return "null";
            }
        }
        // Other numbers print through toString: Long 123 gives 123.
        return number.toString();
    }

    private static JSONObject wrapBean(Object bean) {
        final JSONObject result = new JSONObject();
        // getMethods gives public methods, inherited ones included, in no fixed order, so the
        // order of a bean's names is not fixed.
        for (final Method method : bean.getClass().getMethods()) {
            final String name = method.getName();
            final String key;
            if (name.startsWith("get")) {
                key = name.substring(3);
            } else if (name.startsWith("is")) {
                // An "is" prefix is taken on any return type, not only boolean.
                key = name.substring(2);
            } else {
                continue;
            }
            // As bean properties: the prefix is followed by an upper-case letter (getURL -> URL).
            if (key.isEmpty() || !Character.isUpperCase(key.charAt(0))
                    || Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                    || method.getReturnType() == Void.TYPE || "getClass".equals(name)
                    || "getDeclaringClass".equals(name)) {
                continue;
            }
            try {
                // A public getter of a non-public class cannot be invoked reflectively without
                // this.
                method.setAccessible(true);
                // decapitalize turns "Name" into "name" but keeps "URL" as "URL", as JavaBeans
                // does.
                result.put(Introspector.decapitalize(key), wrap(method.invoke(bean)));
            } catch (final ReflectiveOperationException | RuntimeException ex) {
                // A getter that cannot be read is left out.
            }
        }
        return result;
    }

    /**
     * Quotes a string as a JSON string, escaping quotes, backslashes, control characters and
     * {@code </}.
     *
     * @param string
     *            the string.
     * @return the quoted text; {@code ""} for {@code null}.
     */
    public static String quote(String string) {
        if (string == null) {
            return "\"\"";
        }
        // Room for the text plus the two quotes; escapes may grow it.
        final StringBuilder s = new StringBuilder(string.length() + 2);
        s.append('"');
        char last = 0;
        for (final char c : string.toCharArray()) {
            switch (c) {
            case '"':
            case '\\':
                s.append('\\').append(c);
                break;
            case '/':
                // "</" is written as "<\/" so the text cannot close a script element when embedded
                // in HTML.
                if (last == '<') {
                    s.append('\\');
                }
                s.append(c);
                break;
            case '\b':
                s.append("\\b");
                break;
            case '\f':
                s.append("\\f");
                break;
            case '\n':
                s.append("\\n");
                break;
            case '\r':
                s.append("\\r");
                break;
            case '\t':
                s.append("\\t");
                break;
            default:
                if (c < ' ' || c == '\u2028' || c == '\u2029') {
                    s.append(String.format("\\u%04x", (int) c));
                } else {
                    s.append(c);
                }
            }
            // Kept for the "</" check on the next character.
            last = c;
        }
        return s.append('"').toString();
    }

    /**
     * @param value
     *            a Java value.
     * @return the JSON text of the value, as {@link #wrap(Object)} turns it.
     */
    public static String valueToString(Object value) {
        return wrap(value).toString();
    }

    static void write(Object value, StringBuilder s, int indentFactor, int indent) {
        // Wrapped again at each level, so raw maps, lists and beans stored by put are turned into
        // JSON when written.
        final Object v = wrap(value);
        if (v instanceof JSONObject) {
            final Map<String, Object> map = ((JSONObject) v).map;
            s.append('{');
            boolean first = true;
            for (final Map.Entry<String, Object> entry : map.entrySet()) {
                if (!first) {
                    s.append(',');
                }
                first = false;
                newLine(s, indentFactor, indent + indentFactor);
                // With indentation a space follows the colon; compact output has none.
                s.append(quote(entry.getKey())).append(indentFactor > 0 ? ": " : ":");
                write(entry.getValue(), s, indentFactor, indent + indentFactor);
            }
            if (!map.isEmpty()) {
                newLine(s, indentFactor, indent);
            }
            s.append('}');
        } else if (v instanceof JSONArray) {
            ((JSONArray) v).write(s, indentFactor, indent);
        } else {
            // Literals, Booleans and NULL print their JSON text through toString.
            s.append(v);
        }
    }

    static void newLine(StringBuilder s, int indentFactor, int indent) {
        // indentFactor 0 adds neither newline nor spaces, which gives the one-line form.
        if (indentFactor > 0) {
            s.append('\n');
            for (int i = 0; i < indent; ++i) {
                s.append(' ');
            }
        }
    }
}
