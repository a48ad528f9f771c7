/*
 * Static helpers with no shared state, gathered in a class that cannot be instantiated: string
 * building, quiet closing, stream draining, set and getter-based merging, reflective field
 * copying, hashing of object tuples, iterator and stream adapters, and wrappers that turn lambdas
 * throwing checked exceptions into standard functional interfaces. Null handling differs per
 * method: some turn a null argument into an empty result, others reject it through
 * Validators.notNull. uniqueHash builds on uniqueHashBytes, and the noThrow overloads pair with
 * the ThrowsException interfaces declared beside them.
 */
package org.xx.armory.commons;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * An utility class containing various helper methods.
 */
public final class MiscUtils {
    /**
     * The private constructor blocks instantiation; the assert fails only if it is reached through
     * reflection with assertions enabled.
     */
    private MiscUtils() {
        assert (false);
    }

    // =========================================================
    // Static Methods
    /**
     * Concatenate a sequence of strings.
     * 
     * <p>
     * The sequence will be enumerated, and will be concatenated into a single
     * string, using {@link StringBuilder#append(String)}, which yields same
     * result as concatenating strings going from start to end using
     * <code>+</code> operator.
     * </p>
     * 
     * <p>
     * A null reference to the whole string sequence will be treated as
     * concatenating no strings, which will always yield an empty string "". A
     * null string, if passed, will be treated as empty string "".
     * </p>
     * 
     * @param strings
     *            The string sequence to concatenate.
     * 
     * @return The concatenated strings.
     */
    @SafeVarargs
    static public String concat(String... strings) {
        if (strings == null) {
            return ""; //$NON-NLS-1$
        }
        // Sums the non-null lengths first so the builder is sized once; for ("ab", null, "c") l is
        // 3 and the result is "abc".
        int l = 0;
        for (String s : strings) {
            l += s == null ? 0 : s.length();
        }
        StringBuilder sb = new StringBuilder(l);
        for (String s : strings) {
            if (s != null) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * Closes any AutoCloseable and swallows every checked or runtime Exception it throws, while
     * Errors still propagate; a null argument does nothing.
     */
    static public void closeQuietly(AutoCloseable closable) {
        if (closable == null) {
            return;
        }
        try {
            closable.close();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * The JDBC overloads are more specific than the AutoCloseable one, so they are chosen for
     * these static types; they catch only SQLException, so a RuntimeException from close() still
     * escapes.
     */
    static public void closeQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            ;
        }
    }

    static public void closeQuietly(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (SQLException e) {
            ;
        }
    }

    static public void closeQuietly(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e) {
            ;
        }
    }

    /**
     * Drains the stream in 1024-byte chunks until read returns -1 and returns every byte read; a
     * null stream yields an empty array. The input stream itself is left open for the caller, and
     * IOExceptions from reading propagate.
     */
    static public byte[] read(InputStream stream, long maxSize) throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            for (int rl = stream.read(buffer); rl != -1; rl = stream.read(buffer)) {
                ostream.write(buffer, 0, rl);
            }
        } finally {
            try {
                // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray
                // after the finally still returns the collected bytes.
                ostream.close();
            } catch (IOException e) {
                ; // ignored
            }
        }
        return ostream.toByteArray();
    }

    static public byte[] read(InputStream stream) throws IOException {
        return MiscUtils.read(stream, -1);
    }

    static public String readString(InputStream stream) throws IOException {
        return readString(stream, "UTF-8");
    }

    /**
     * Decodes the whole stream with the named charset through a buffered reader, appending
     * 1024-char chunks until end of stream; an unknown charset name makes the InputStreamReader
     * constructor throw UnsupportedEncodingException. The reader wrapping the stream is never
     * closed, so the stream stays open for the caller.
     */
    static public String readString(InputStream stream, String charsetName) throws IOException {
        if (stream == null) {
            return "";
        }
        final int BUFFER_SIZE = 1024;
        char[] buffer = new char[BUFFER_SIZE];
        StringBuilder sb = new StringBuilder();
        Reader r = new BufferedReader(new InputStreamReader(stream, charsetName));
        for (int rl = r.read(buffer); rl != -1; rl = r.read(buffer)) {
            sb.append(buffer, 0, rl);
        }
        return sb.toString();
    }

    /**
     * Same chunked loop as the stream version but over a ready-made Reader, which is not closed; a
     * null reader yields an empty string.
     */
    static public String readString(Reader r) throws IOException {
        if (r == null) {
            return "";
        }
        final int BUFFER_SIZE = 1024;
        char[] buffer = new char[BUFFER_SIZE];
        StringBuilder sb = new StringBuilder();
        for (int rl = r.read(buffer); rl != -1; rl = r.read(buffer)) {
            sb.append(buffer, 0, rl);
        }
        return sb.toString();
    }

    /**
     * A LinkedHashSet keeps first-seen order and drops duplicates by equals, so merging [a, b]
     * with [b, c] gives [a, b, c]; a null collection is skipped, and the result is a new mutable
     * set.
     */
    static public final <V> Set<? super V> merge(Collection<? extends V> c1, Collection<? extends V> c2) {
        Set<V> ret = new LinkedHashSet<>();
        if (c1 != null) {
            ret.addAll(c1);
        }
        if (c2 != null) {
            ret.addAll(c2);
        }
        return ret;
    }

    /**
     * Flattens the public no-argument getters of each entity into one read-only map keyed by
     * property name. Entities are processed in argument order and HashMap.put overwrites, so when
     * two entities expose the same property the later entity's value wins; null entities are
     * skipped, and key order in the result is not defined.
     */
    static public Map<String, Object> merge(Object... entities) {
        Map<String, Object> ret = new HashMap<>();
        if (entities != null) {
            for (Object entity : entities) {
                if (entity != null) {
                    final Class<?> bclass = entity.getClass();
                    // getMethods returns public methods only, inherited ones included, so
                    // non-public getters never contribute.
                    Method[] methods = bclass.getMethods();
                    for (Method m : methods) {
                        // Consider only get/is methods.
                        if ((m.getModifiers() & Modifier.STATIC) != 0) {
                            // method must be non-static.
                            continue;
                        }
                        if (m.getParameterTypes().length != 0) {
                            // method should not have parameters.
                            continue;
                        }
                        String mname = m.getName();
                        // Bare get and is leave no property name, and getClass is excluded so no
                        // class entry appears in the map.
                        if ("get".equals(mname) || "is".equals(mname) || "getClass".equals(mname)) {
                            continue;
                        }

                        // The property name drops the prefix and lower-cases the next character:
                        // getUserName gives userName, getX gives x, isActive gives active. Methods
                        // starting with neither prefix, such as toString or hashCode, are skipped.
                        String pname;
                        if (mname.startsWith("get")) {
                            if (mname.length() > 4) {
                                pname = mname.substring(3, 4).toLowerCase() + mname.substring(4);
                            } else {
                                pname = mname.substring(3, 4).toLowerCase();
                            }
                        } else if (mname.startsWith("is")) {
                            if (mname.length() > 3) {
                                pname = mname.substring(2, 3).toLowerCase() + mname.substring(3);
                            } else {
                                pname = mname.substring(2, 3).toLowerCase();
                            }
                        } else {
                            continue;
                        }
                        m.setAccessible(true);
                        try {
                            ret.put(pname, m.invoke(entity));
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            // A getter that throws or cannot be invoked is skipped silently, so
                            // its key is simply absent from the result.
                            ;
                        }
                    }
                }
            }
        }
        // The map is wrapped unmodifiable, so put or remove on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(ret);
    }

    /**
     * Copies only the instance fields declared by clazz, not static ones or its superclasses'.
     * Primitive arrays are duplicated; every other reference, including object arrays, is shared
     * between src and dst.
     */
    static public final <T> void copyTo(Class<? super T> clazz, T src, T dst) {
        Validators.notNull(clazz, "clazz");
        Validators.notNull(src, "src");
        Validators.notNull(dst, "dst");
        // setAccessible lets private fields of clazz be read and written; src and dst must be
        // instances of clazz or a subclass, otherwise the accessors throw
        // IllegalArgumentException, which is rethrown below.
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Class<?> ftype = field.getType();
            try {
                // Primitive fields go through the typed getters and setters, which read and write
                // the value directly without boxing.
                if (ftype.equals(char.class)) {
                    field.setChar(dst, field.getChar(src));
                } else if (ftype.equals(byte.class)) {
                    field.setByte(dst, field.getByte(src));
                } else if (ftype.equals(short.class)) {
                    field.setShort(dst, field.getShort(src));
                } else if (ftype.equals(int.class)) {
                    field.setInt(dst, field.getInt(src));
                } else if (ftype.equals(long.class)) {
                    field.setLong(dst, field.getLong(src));
                } else if (ftype.equals(float.class)) {
                    field.setFloat(dst, field.getFloat(src));
                } else if (ftype.equals(double.class)) {
                    field.setDouble(dst, field.getDouble(src));
                } else if (ftype.equals(boolean.class)) {
                    field.setBoolean(dst, field.getBoolean(src));
                } else {
                    // Is reference type. Do reflection copy if needed.
                    Object svalue = field.get(src);
                    Object value;
                    // Each primitive array is copied at full length, so later changes to src's
                    // array do not show in dst; a null value fails every instanceof test and is
                    // copied as null.
                    if (svalue instanceof char[]) {
                        value = Arrays.copyOf((char[]) svalue, ((char[]) svalue).length);
                    } else if (svalue instanceof byte[]) {
                        value = Arrays.copyOf((byte[]) svalue, ((byte[]) svalue).length);
                    } else if (svalue instanceof short[]) {
                        value = Arrays.copyOf((short[]) svalue, ((short[]) svalue).length);
                    } else if (svalue instanceof int[]) {
                        value = Arrays.copyOf((int[]) svalue, ((int[]) svalue).length);
                    } else if (svalue instanceof long[]) {
                        value = Arrays.copyOf((long[]) svalue, ((long[]) svalue).length);
                    } else if (svalue instanceof float[]) {
                        value = Arrays.copyOf((float[]) svalue, ((float[]) svalue).length);
                    } else if (svalue instanceof double[]) {
                        value = Arrays.copyOf((double[]) svalue, ((double[]) svalue).length);
                    } else if (svalue instanceof boolean[]) {
                        value = Arrays.copyOf((boolean[]) svalue, ((boolean[]) svalue).length);
                    } else {
                        value = svalue;
                    }
                    field.set(dst, value);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // Reflection failures are rethrown as ClassOperationException carrying clazz;
                // fields copied before the failure stay overwritten in dst.
                throw new ClassOperationException("Cannot copy fields", clazz, e);
            }
        }
    }

    /**
     * The characters /, *, %, =, + and - that uniqueHash replaces with an underscore.
     */
    static private final Pattern HASH_NORM_FILTER = Pattern.compile("[/*%=+-]");

    /**
     * Folds the hash codes of srcs in order into one int with the 17/31 scheme, null counting as
     * 0, then passes it to CryptographicUtils.hash. For a single "a", r is 17 * 31 + 97 = 624; an
     * empty array gives 17. Order matters, overflow wraps silently, and inputs with equal folded
     * values give equal bytes.
     */
    static public byte[] uniqueHashBytes(Object... srcs) {
        Validators.notNull(srcs, "srcs");
        int r = 17;
        for (Object src : srcs) {
            r = r * 31 + (src == null ? 0 : src.hashCode());
        }
        return CryptographicUtils.hash(r);
    }

    /**
     * Generates a hash of an array of objects.
     * 
     * If all objects yield the same hash code, then the result will be same.
     * 
     * The result can be safely used as file or directory name.
     * 
     * @param srcs
     *            The objects.
     * @return The generated hash.
     */
    static public String uniqueHash(Object... srcs) {
        // Takes the six characters at indices 2 to 7 of the Base64 text of uniqueHashBytes and
        // replaces each one matched by HASH_NORM_FILTER with an underscore, giving a six-character
        // token.
        return HASH_NORM_FILTER.matcher(Base64.encodeBase64String(uniqueHashBytes(srcs)).substring(2, 8)).replaceAll("_");
    }

    /**
     * Shallow copy that holds the same String references; a null source gives an empty array
     * rather than null.
     */
    static public String[] clone(String[] src) {
        if (src == null) {
            return new String[0];
        }
        String[] ret = new String[src.length];
        for (int i = 0; i < src.length; i++) {
            ret[i] = src[i];
        }
        return ret;
    }

    /**
     * Returns the first element or null when there is none, so an empty iterable and one starting
     * with null cannot be told apart.
     */
    static public <E> E firstOrNull(Iterable<E> iterable) {
        Validators.notNull(iterable, "iterable");
        Iterator<E> iter = iterable.iterator();
        if (iter.hasNext()) {
            return iter.next();
        }
        return null;
    }

    /**
     * stream.iterator() is a terminal operation, so the stream is consumed and cannot be reused
     * after this call.
     */
    static public <E> E firstOrNull(Stream<E> stream) {
        Validators.notNull(stream, "stream");
        Iterator<E> iter = stream.iterator();
        if (iter.hasNext()) {
            return iter.next();
        }
        return null;
    }

    /**
     * Walks every element to reach the last, so cost is linear and an infinite iterable never
     * returns; a null argument throws NullPointerException directly.
     */
    static public <E> E lastOrNull(Iterable<E> iterable) {
        if (iterable == null) {
            throw new NullPointerException();
        }
        Iterator<E> iter = iterable.iterator();
        E r = null;
        while (iter.hasNext()) {
            r = iter.next();
        }
        return r;
    }

    /**
     * Enumerate a collection of items, pairing each item with its index.
     * 
     * @param collection
     *            The values to enumerate.
     * @return Enumerated values.
     */
    static public <E> Iterable<IndexedElement<E>> enumerate(Iterable<E> collection) {
        Validators.notNull(collection, "collection");
        return MiscUtils.enumerate(collection.iterator());
    }

    /**
     * Enumerate a sequence of items, pairing each item with its index.
     * 
     * @param iterator
     *            The values to enumerate.
     * @return Enumerated values.
     */
    static public <E> Iterable<IndexedElement<E>> enumerate(Iterator<E> iterator) {
        Validators.notNull(iterator, "iterator");
        // Every iterator() call on the returned Iterable wraps the same underlying iterator, so
        // the result supports one pass: a second loop sees only the remaining elements, numbered
        // again from 0.
        return new Iterable<IndexedElement<E>>() {
            @Override
            public Iterator<IndexedElement<E>> iterator() {
                return new Iterator<IndexedElement<E>>() {
                    int i = 0;

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public IndexedElement<E> next() {
                        // The index is read before the increment, so the first element gets 0;
                        // remove() is not overridden and throws UnsupportedOperationException
                        // through the Iterator default.
                        return new IndexedElement<E>(i++, iterator.next());
                    }
                };
            }
        };
    }

    /**
     * Sequential stream over the iterable's spliterator; parallelStream below differs only in
     * passing true for the parallel flag.
     */
    static public <T> Stream<T> stream(Iterable<T> iterable) {
        Validators.notNull(iterable, "iterable");
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    static public <T> Stream<T> parallelStream(Iterable<T> iterable) {
        Validators.notNull(iterable, "iterable");
        return StreamSupport.stream(iterable.spliterator(), true);
    }

    /**
     * These interfaces have the shapes of Predicate, Function, UnaryOperator, Supplier, Consumer
     * and Runnable but let the body throw checked exceptions; the noThrow overloads adapt each one
     * to its standard counterpart.
     */
    @FunctionalInterface
    static public interface PredicateThrowsException<T> {
        boolean test(T t) throws Exception;
    }

    @FunctionalInterface
    static public interface FunctionThrowsException<T, R> {
        R apply(T t) throws Exception;
    }

    @FunctionalInterface
    static public interface UnaryOperatorThrowsException<T> {
        T identity(T t) throws Exception;
    }

    @FunctionalInterface
    static public interface SupplierThrowsException<T> {
        T get() throws Exception;
    }

    @FunctionalInterface
    static public interface ConsumerThrowsException<T> {
        void accept(T t) throws Exception;
    }

    @FunctionalInterface
    static public interface RunnableThrowsException {
        void run() throws Exception;
    }

    /**
     * Unchecked wrapper thrown by every noThrow adapter, with the original exception as its cause;
     * because it is private, callers outside this class catch RuntimeException and inspect
     * getCause.
     */
    static private class SuppressedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SuppressedException(Throwable ex) {
            super(ex);
        }
    }

    /**
     * Each adapter catches Exception, so runtime exceptions from the wrapped code are wrapped too
     * and only Errors pass through unchanged. This overload is the only one that checks its
     * argument for null when the adapter is created.
     */
    static public Runnable noThrow(RunnableThrowsException r) {
        Validators.notNull(r, "r");
        return () -> {
            try {
                r.run();
            } catch (Exception ex) {
                throw new SuppressedException(ex);
            }
        };
    }

    static public <T> Consumer<T> noThrow(ConsumerThrowsException<T> c) {
        return p -> {
            try {
                c.accept(p);
            } catch (Exception ex) {
                throw new SuppressedException(ex);
            }
        };
    }

    static public <T> Supplier<T> noThrow(SupplierThrowsException<T> s) {
        return () -> {
            try {
                return s.get();
            } catch (Exception ex) {
                throw new SuppressedException(ex);
            }
        };
    }

    static public <T> UnaryOperator<T> noThrow(UnaryOperatorThrowsException<T> u) {
        return p -> {
            try {
                return u.identity(p);
            } catch (Exception ex) {
                throw new SuppressedException(ex);
            }
        };
    }

    static public <T, R> Function<T, R> noThrow(FunctionThrowsException<T, R> f) {
        return p -> {
            try {
                return f.apply(p);
            } catch (Exception ex) {
                throw new SuppressedException(ex);
            }
        };
    }

    static public <T> Predicate<T> noThrow(PredicateThrowsException<T> d) {
        return p -> {
            try {
                return d.test(p);
            } catch (Exception ex) {
                throw new SuppressedException(ex);
            }
        };
    }

    /**
     * Follows getCause to the deepest throwable and returns its localized message; for a wrapper
     * around an IOException with message "disk full" the result is "disk full". Null input or a
     * null message gives an empty string.
     */
    static public String getRootLocalizedMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        Throwable rt = t;
        while (rt.getCause() != null) {
            rt = rt.getCause();
        }
        String msg = rt.getLocalizedMessage();
        return msg == null ? "" : msg;
    }

    static public String removeNonDigit(String s) {
        // Inside the character class, +-. is a range from + to ., so digits, +, comma, - and . are
        // kept and everything else is removed: "ab1,2.3-" becomes "1,2.3-". Null gives an empty
        // string.
        return s == null ? "" : StringUtils.removePattern(s, "[^\\d+-.]");
    }

    /**
     * BigDecimal.equals also compares scale, so only zero with scale 0 passes: new
     * BigDecimal("0.00") gives false.
     */
    public static boolean isZero(BigDecimal d) {
        Validators.notNull(d, "d");
        return d.equals(BigDecimal.ZERO);
    }

    @SafeVarargs
    public static <T extends Enum<T>> Set<T> extendEnumSet(Class<T> clazz, Set<T> src, T... newElements) {
        Validators.notNull(clazz, "clazz");
        // EnumSet.copyOf cannot learn the element type from an empty collection that is not an
        // EnumSet, hence the noneOf branch using clazz. Both branches build a new set, so src is
        // never modified; null new elements are skipped.
        Set<T> ret = (src == null || src.isEmpty()) ? EnumSet.noneOf(clazz) : EnumSet.copyOf(src);
        if (newElements != null) {
            for (T newElement : newElements) {
                if (newElement != null) {
                    ret.add(newElement);
                }
            }
        }
        return ret;
    }
}
