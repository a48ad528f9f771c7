/*
 * Static conversion helpers with no shared state except a per-class cache of getter names. Strings
 * become dates, byte arrays and integers; number collections become primitive arrays; integers map
 * back to ValueEnum constants; and enum values are joined into separated lists. toMap reads an
 * object's bean-style getters by reflection, and getAllPropertyReaders caches the qualifying
 * method names in BeanInfoHolder so each class is scanned only when its name is not yet cached.
 * The remaining helpers quote strings, coerce objects to long and turn dash- or
 * underscore-separated names into camel case.
 */
package org.xx.armory.commons;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.ValueEnum;

/**
 * 转换帮助类。
 */
public final class Converter {
    /**
     * Instances are never wanted; the assert trips only when assertions are enabled.
     */
    private Converter() {
        assert false;
    }

    private static final String RFC822_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z"; //$NON-NLS-1$

    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"; //$NON-NLS-1$

    private static final String S_DATE_FORMAT = "yyyy/M/d"; //$NON-NLS-1$

    private static final String G_DATE_FORMAT = "yyyy-M-d"; //$NON-NLS-1$

    /**
     * parseDate tries these patterns in this order and keeps the first that parses.
     */
    private static final String[] DATE_FORMATS = { RFC822_FORMAT, ISO8601_FORMAT, S_DATE_FORMAT, G_DATE_FORMAT };

    /**
     * 从字符串解析一个日期对象。
     * 
     * @param s
     *            原始字符串
     * @return 日期对象
     */
    public static Date parseDate(String s) {
        // Null and empty input give null instead of an exception.
        if ((s == null) || s.isEmpty()) {
            return null;
        }

        // A string that is a whole long is taken as epoch milliseconds, so "123" becomes new
        // Date(123) rather than being read by any pattern; the literal text of Long.MIN_VALUE is
        // the one number that falls through to the patterns.
        long ts = NumberUtils.toLong(s, Long.MIN_VALUE);
        if (ts != Long.MIN_VALUE) {
            return new Date(ts);
        }

        for (String fmt : DATE_FORMATS) {
            // A fresh SimpleDateFormat each time, because instances of that class keep mutable
            // state and must not be shared between threads.
            DateFormat sdf = new SimpleDateFormat(fmt);
            try {
                // DateFormat.parse(String) needs only a parsable prefix, so trailing text after a
                // match is ignored.
                return sdf.parse(s);
            } catch (ParseException e) {
                continue;
            }
        }

        // Null when no pattern matched, the same result as for empty input.
        return null;
    }

    /**
     * 将一个表示时间的数值转换为一个{@link java.util.Date Date}对象。
     * 
     * @param n
     *            表示时间的数值
     * @return 日期对象
     */
    public static Date toDate(Number n) {
        // Null passes through; any other Number is truncated to whole milliseconds by longValue.
        if (n == null) {
            return null;
        }

        return new Date(n.longValue());
    }

    /**
     * 将字节数组转换为十六进制字符串形式，便于存储在数据库中。
     * 
     * @param b
     *            字节数组
     * @return 十六进制字符串
     * @see #toBytes(String)
     */
    public static String formatHexString(byte[] b) {
        // Null and empty arrays both give an empty string.
        if ((b == null) || (b.length == 0)) {
            return StringUtils.EMPTY;
        }

        StringBuilder sb = new StringBuilder();
        for (byte bb : b) {
            // Formatter treats a negative Byte as unsigned, so each byte yields exactly two
            // lowercase digits: {10, -1} becomes "0aff".
            sb.append(String.format("%02x", bb)); //$NON-NLS-1$
        }

        return sb.toString();
    }

    /**
     * 将十六进制字符串形式的数据转换为字节数组。
     * 
     * @param s
     *            十六进制字符串
     * @return 字节数组
     * @see #formatHexString(byte[])
     */
    public static byte[] toBytes(String s) {
        // Null gives an empty array, not null.
        if (s == null) {
            return new byte[0];
        }

        StringBuilder sb = new StringBuilder(s.length());
        // Characters other than hex digits are dropped and case is ignored, so "0A-ff" reduces to
        // "0aff".
        for (int i = 0; i < s.length(); i++) {
            char ch = Character.toLowerCase(s.charAt(i));
            if ((ch >= '0') && (ch <= '9')) {
                sb.append(ch);
            } else if ((ch >= 'a') && (ch <= 'f')) {
                sb.append(ch);
            }
        }

        // An odd count of digits loses the last one: "abc" gives one byte, 0xab.
        byte[] ret = new byte[sb.length() / 2];

        int j = 0;
        // Each pair is high nibble then low nibble, so "0aff" gives 0x0a and 0xff, which is -1 as
        // a signed byte.
        for (int i = 0; i < (sb.length() - 1); i += 2) {
            char ch1 = sb.charAt(i);
            char ch2 = sb.charAt(i + 1);
            int b = 0;

            if ((ch1 >= '0') && (ch1 <= '9')) {
                b = ch1 - '0';
            } else {
                b = ch1 - 'a' + 10;
            }

            // Shifts the first digit into the high nibble before the second is added.
            b = b << 4;
            if ((ch2 >= '0') && (ch2 <= '9')) {
                b += ch2 - '0';
            } else {
                b += ch2 - 'a' + 10;
            }

            ret[j++] = (byte) b;
        }

        return ret;
    }

    /**
     * 将数组转换为不可修改的列表。
     */
    public static final <T> List<T> toList(T[] items) {
        // A null array gives an empty read-only list.
        if (items == null) {
            return Collections.unmodifiableList(new ArrayList<T>(0));
        }

        // Arrays.asList is a view over the array, so later writes to the array show in the
        // returned list even though the list itself rejects changes.
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /**
     * 将可迭代对象的元素依次收集到列表中。
     */
    public static final <T> List<T> toList(Iterable<T> items) {
        // Unlike the array overload, the result is a new mutable ArrayList and null input gives it
        // empty.
        List<T> lst = new ArrayList<T>(0);
        if (items != null) {
            for (T item : items) {
                lst.add(item);
            }
        }
        return lst;
    }

    /**
     * 将数值集合转换为字节数组，<code>null</code>元素转换为0。
     */
    public static byte[] toByteArray(Collection<? extends Number> c) {
        // Null and empty collections give an empty array; otherwise the array is sized by size()
        // and filled in iteration order.
        if ((c == null) || (c.size() == 0)) {
            return new byte[0];
        }

        byte[] ret = new byte[c.size()];
        int i = 0;
        for (Number n : c) {
            // byteValue narrows, so 300 is stored as 44.
            ret[i++] = n == null ? 0 : n.byteValue();
        }

        return ret;
    }

    /**
     * 将数值集合转换为整型数组，<code>null</code>元素转换为0。
     */
    public static int[] toIntegerArray(Collection<? extends Number> c) {
        if ((c == null) || (c.size() == 0)) {
            return new int[0];
        }

        int[] ret = new int[c.size()];
        int i = 0;
        for (Number n : c) {
            ret[i++] = n == null ? 0 : n.intValue();
        }

        return ret;
    }

    /**
     * 将数值集合转换为长整型数组，<code>null</code>元素转换为0。
     */
    public static long[] toLongArray(Collection<? extends Number> c) {
        if ((c == null) || (c.size() == 0)) {
            return new long[0];
        }

        long[] ret = new long[c.size()];
        int i = 0;
        for (Number n : c) {
            ret[i++] = n == null ? 0 : n.longValue();
        }

        return ret;
    }

    /**
     * 将数值集合转换为双精度数组，<code>null</code>元素转换为0。
     */
    public static double[] toDoubleArray(Collection<? extends Number> c) {
        if ((c == null) || (c.size() == 0)) {
            return new double[0];
        }

        double[] ret = new double[c.size()];
        int i = 0;
        for (Number n : c) {
            ret[i++] = n == null ? 0 : n.doubleValue();
        }

        return ret;
    }

    /**
     * 将字符串数组逐项解析为整型数组。
     */
    public static int[] toIntArray(String[] s) {
        // Null and empty input give an empty array.
        if ((s == null) || (s.length == 0)) {
            return new int[0];
        }

        int[] ret = new int[s.length];

        for (int i = 0; i < s.length; i++) {
            // Each entry is trimmed first; a null entry or text that is not an int stops the whole
            // call with an exception.
            ret[i] = Integer.parseInt(s[i].trim());
        }

        return ret;
    }

    /**
     * 查找一个整形值所表示的枚举项。
     * 
     * @param vtclass
     *            枚举定义类
     * @param evi
     *            整形值
     * @return 对应的枚举项，找不到对应项时返回<code>null</code>
     * @param <VT>
     *            枚举类
     */
    public static <VT extends Enum<?> & ValueEnum> VT toValueEnum(Class<VT> vtclass, int evi) {
        // Delegates to the array search over the enum's constants; cast passes a null result
        // through, so no match returns null.
        return vtclass.cast(toValueEnum(vtclass.getEnumConstants(), evi));
    }

    /**
     * 查找一个整形值所表示的枚举。
     * 
     * @param vtclass
     *            枚举定义类
     * @param n
     *            枚举项的整形值
     * @return 对应的枚举，如果找不到则返回<code>null</code>
     * @param <VT>
     *            枚举类
     */
    public static <VT extends Enum<?> & ValueEnum> VT toValueEnum(Class<VT> vtclass, Number n) {
        // Same search after narrowing the number with intValue, so 3.9 looks up 3; a null number
        // gives null.
        return n == null ? null : vtclass.cast(toValueEnum(vtclass.getEnumConstants(), n.intValue()));
    }

    /**
     * 在枚举定义列表中查找一个整形值所表示的枚举项。
     * 
     * @param constants
     *            枚举定义列表
     * @param evi
     *            整形值
     * @return 对应的枚举项，找不到对应项时返回<code>null</code>
     */
    public static Object toValueEnum(Object[] constants, int evi) {
        // Null when there are no constants, for example for a class that is not an enum.
        if (constants == null) {
            return null;
        }

        for (Object v : constants) {
            // Entries that do not implement ValueEnum are skipped instead of failing the cast.
            if (!(v instanceof ValueEnum)) {
                continue;
            }

            ValueEnum vs = (ValueEnum) v;
            // Linear scan in declaration order; when two constants share a value the earlier one
            // wins.
            if (vs.value() == evi) {
                return v;
            }
        }

        return null;
    }

    /**
     * 将枚举数组描述的内容用英文逗号分隔。
     * 
     * @param enums
     *            枚举数组
     * @return 逗号分隔的枚举值列表
     * @param <T>
     *            枚举类
     */
    public static <T extends Enum<T> & ValueEnum> String joinEnums(T[] enums) {
        // Unlike the varargs forms, this one rejects both null and an empty array.
        if (enums == null) {
            throw new NullPointerException();
        }

        if (enums.length == 0) {
            throw new IllegalArgumentException("enums"); //$NON-NLS-1$
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T t : enums) {
            if (!first) {
                sb.append(","); //$NON-NLS-1$
            }

            // Writes value(), not the constant name: constants with values 3 and 4 give "3,4".
            sb.append(t.value());
            first = false;
        }

        return sb.toString();
    }

    /**
     * 将枚举描述的内容用英文逗号分隔。
     * 
     * @param first
     *            第一个枚举项
     * @param others
     *            其余枚举项
     * @return 逗号分隔的枚举值列表
     * @param <T>
     *            枚举类
     */
    @SafeVarargs
    public static <T extends Enum<T> & ValueEnum> String joinEnums(T first, T... others) {
        // The comma form of the separator overload; a null first element fails there with
        // NullPointerException.
        return joinEnums(",", first, others); //$NON-NLS-1$
    }

    /**
     * 将枚举描述的内容用指定的分隔符分隔。
     * 
     * @param sep
     *            分隔符
     * @param first
     *            第一个枚举项
     * @param others
     *            其余枚举项
     * @return 按照指定分隔符拼接的枚举值列表
     * @param <T>
     *            枚举类
     */
    @SafeVarargs
    public static <T extends Enum<T> & ValueEnum> String joinEnums(String sep, T first, T... others) {
        // first is always written, so the result is never empty; each of the others adds sep
        // before its value.
        StringBuilder sb = new StringBuilder();
        sb.append(first.value());

        // A null varargs array counts as no further elements.
        if (others != null) {
            for (T t : others) {
                sb.append(sep);
                sb.append(t.value());
            }
        }

        return sb.toString();
    }

    /**
     * Lazy holder: the cache map is created only when getAllPropertyReaders first touches
     * INSTANCE.
     */
    private static class BeanInfoHolder {
        /**
         * Keyed by class name; each value is the set of getter method names found for that class.
         */
        private static Map<String, Collection<String>> INSTANCE;

        static {
            INSTANCE = new ConcurrentHashMap<String, Collection<String>>();
        }

        private BeanInfoHolder() {
            assert false;
        }
    }

    /**
     * 获取类型定义的所有可读属性列表。
     * 
     * @param clazz
     *            类型
     * @return 可读属性列表
     */
    private static Collection<String> getAllPropertyReaders(Class<?> clazz) {
        if (clazz == null) {
            throw new NullPointerException("clazz"); //$NON-NLS-1$
        }

        String className = clazz.getName();
        // Threads that miss at the same time may each scan the class; the last put replaces
        // earlier entries for that name.
        Collection<String> methods = BeanInfoHolder.INSTANCE.get(className);
        if (methods == null) {
            methods = new HashSet<String>();

            // getMethods returns public methods only, including inherited ones, so Object's
            // getClass also shows up and must be skipped.
            Method[] allMethods = clazz.getMethods();
            for (Method m : allMethods) {
                Class<?>[] paramTypes = m.getParameterTypes();
                // Only methods without parameters count as property readers.
                if ((paramTypes != null) && (paramTypes.length != 0)) {
                    continue;
                }

                if ("getClass".equals(m.getName())) {
                    continue;
                }

                String mName = m.getName();
                // Needs an upper-case letter after "get", so getName qualifies while getaway and a
                // bare get do not.
                if (mName.startsWith("get") && (mName.length() > 3) && Character.isUpperCase(mName.charAt(3))) { //$NON-NLS-1$
                    methods.add(mName);
                }

                // An "is" method counts only when it returns boolean or Boolean, so isLiving
                // qualifies but an isX returning String does not.
                if ((mName.startsWith("is") && (mName.length() > 2) && Character.isUpperCase(mName.charAt(2)))) { //$NON-NLS-1$
                    if (boolean.class.equals(m.getReturnType()) || Boolean.class.equals(m.getReturnType())) {
                        methods.add(mName);
                    }
                }
            }

            // The set is cached even when empty, so a class with no getters is not scanned again.
            BeanInfoHolder.INSTANCE.put(className, methods);
        }

        return methods;
    }

    /**
     * 生成对象的映射值。这里的映射值是通过反射得到所有满足“get<code>PropyName</code>”或
     * “is<code>PropyName</code>” 名称定义格式的可读属性（即不需要提供参数的公共方法，
     * 其中“is”开头的方法须返回布尔值）值，<code>getClass</code>不作为属性。
     * 
     * @param obj
     *            原始对象
     * @return 生成对象映射
     */
    public static Map<String, Object> toMap(Object obj) {
        // A null object reaches buildTreeMap with nothing put.
        MapBuilder<String, Object> mb = new MapBuilder<String, Object>();
        if (obj != null) {
            Class<?> clazz = obj.getClass();
            Collection<String> methodNames = getAllPropertyReaders(clazz);
            for (String methodName : methodNames) {
                try {
                    // Looked up again by name because the cache holds only names, not Method
                    // objects.
                    Method m = clazz.getMethod(methodName);

                    String pname = null;
                    if (methodName.startsWith("get")) { //$NON-NLS-1$
                        // Only the first letter after the prefix is lowered: getName gives "name",
                        // isLiving gives "living" and getURL gives "uRL".
                        pname = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                    } else if (methodName.startsWith("is")) { //$NON-NLS-1$
                        pname = Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
                    } else {
                        assert false;
                        continue;
                    }
                    // Needed because a public getter declared in a non-public class, such as a
                    // private nested class, cannot otherwise be invoked from here.
                    m.setAccessible(true);
                    // A getter that returns null is still put, with a null value.
                    mb.put(pname, m.invoke(obj));
                } catch (ReflectiveOperationException ex) {
                    // A getter that throws or cannot be reached is printed and left out; the
                    // remaining properties are still collected.
                    ex.printStackTrace();
                }
            }
        }

        return mb.buildTreeMap();
    }

    /**
     * 使用双引号修饰目标字符串。
     * 
     * @param s
     *            目标字符串
     * @return 修饰完毕的字符串
     */
    public static String quote(String s) {
        // Delegates with a double-quote character.
        return quote(s, '"'); //$NON-NLS-1$
    }

    /**
     * 使用指定的字符修饰目标字符串。
     * 
     * @param s
     *            目标字符串
     * @param q
     *            标识符
     * @return 修饰完毕的字符串
     */
    public static String quote(String s, char q) {
        // Characters of s are copied unchanged, including any q; null or empty s gives just the
        // two marks, so quote(null) is a pair of double quotes.
        StringBuilder sb = new StringBuilder(s == null ? 2 : (s.length() + 2));
        sb.append(q);
        if ((s != null) && (s.length() > 0)) {
            sb.append(s);
        }
        sb.append(q);

        return sb.toString();
    }

    /**
     * 将目标对象转换为长整型数值。
     * 如果目标对象无法转换为长整型，则返回指定的默认值。
     * 
     * @param obj
     *            待转换的目标对象
     * @param defaultValue
     *            默认值
     * @return 长整型数值，如果目标对象无法转换为长整型时返回指定的默认值
     */
    public static long toLong(Object obj, long defaultValue) {
        // Only null and unparsable text fall back to defaultValue.
        if (obj == null) {
            return defaultValue;
        }

        // longValue truncates, so 2.9 gives 2.
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }

        // A Date gives its epoch milliseconds.
        if (obj instanceof Date) {
            return ((Date) obj).getTime();
        }

        // Any other object goes through toString: "12" gives 12, while "1.5" or " 12" give
        // defaultValue.
        try {
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 将-_分隔的字符串转换为大小写字符串。
     * 
     * @param name
     *            分隔字符串
     * @return 驼峰式名称
     */
    public static String camel(String name) {
        // Null, empty and whitespace-only names all give an empty string.
        if (StringUtils.isBlank(name)) {
            return StringUtils.EMPTY;
        }

        StringBuilder buf = new StringBuilder();
        // Set by a separator so that the next kept character is upper-cased; separators themselves
        // are dropped.
        boolean u = false;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Runs of separators act as one: "foo--bar_baz" gives "fooBarBaz", while a leading
            // "-a" gives "A" and a trailing separator disappears.
            if ((ch == '-') || (ch == '_')) {
                u = true;
                continue;
            }

            if (u) {
                ch = Character.toUpperCase(ch);
            }

            buf.append(ch);
            // Only the character right after a separator is raised; everything else, including the
            // first character, keeps its case.
            u = false;
        }

        return buf.toString();
    }
}
