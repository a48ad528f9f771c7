package org.xx.armory.commons;

import java.util.Date;

/**
 * Common validators. <br>
 */
public final class Validators {

    /**
     * No instance. <br>
     */
    private Validators() {

    }


    /**
     * Check <code>v</code> must not be <code>null</code>. <br>
     *
     * @param v
     *      The object will not be <code>null</code> after checking is passed.
     * @param <T>
     *      Type of value.
     * @param argName
     *      Parameter name.
     *
     * @throws NullPointerException
     *      When <code>v</code> is <code>null</code>.
     */
    public static <T> void notNull(final T v,
                                   final String argName) {

        // When argName is given, it is trimmed in the message: " id " gives "argument id cannot be
        // null".
        if ( v == null ) {
            if ( argName != null ) {
                throw new NullPointerException(String.format("argument %s cannot be null", argName.trim()));
            } else {
                throw new NullPointerException("argument cannot be null");
            }
        }
    }


    /**
     * Check <code>v</code> must not be empty string. <br>
     *
     * @param v
     *      The string will not be <code>blank</code> after checking is passed.
     * @param argName
     *      Parameter name.
     *
     * @throws NullPointerException
     *      When <code>v</code> is <code>null</code>.
     * @throws IllegalArgumentException
     *      When <code>v</code> is blank.
     */
    public static void notBlank(final String v,
                                final String argName) {

        // Null is reported as NullPointerException, kept separate from blank, which is reported as
        // IllegalArgumentException.
        if ( v == null ) {
            if ( argName != null ) {
                throw new NullPointerException(String.format("argument %s cannot be null", argName.trim()));
            } else {
                throw new NullPointerException("argument cannot be null");
            }
        }
        // Whitespace-only strings such as "  " count as blank.
        if ( v.trim().isEmpty() ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("argument %s cannot be blank", argName.trim()));
            } else {
                throw new IllegalArgumentException("argument cannot be blank");
            }
        }
    }


    /**
     * Check an array must not be <code>null</code> or empty. <br>
     *
     * @param arr
     *      The array will not be <code>null</code> or empty after checking is passed.
     * @param <E>
     *      Type of the array.
     * @param argName
     *      Parameter name.
     *
     * @throws NullPointerException
     *      When <code>arr</code> is <code>null</code>.
     * @throws IllegalArgumentException
     *      When <code>arr</code> is empty.
     */
    public static <E> void notEmpty(final E[] arr,
                                    final String argName) {

        // The same null-then-empty order as notBlank, so null never reaches the length check.
        if ( arr == null ) {
            if ( argName != null ) {
                throw new NullPointerException(String.format("argument %s cannot be null", argName.trim()));
            } else {
                throw new NullPointerException("argument cannot be null");
            }
        }
        if ( arr.length == 0 ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("argument %s cannot be empty", argName.trim()));
            } else {
                throw new IllegalArgumentException("argument cannot be empty");
            }
        }
    }


    /**
     * Check an array must not be <code>null</code> or empty. <br>
     *
     * @param arr
     *      The array will not be <code>null</code> or empty after checking is passed.
     * @param argName
     *      Parameter name.
     *
     * @throws NullPointerException
     *      When <code>arr</code> is <code>null</code>.
     * @throws IllegalArgumentException
     *      When <code>arr</code> is empty.
     */
    public static void notEmpty(final byte[] arr,
                                final String argName) {

        // This is a copy of the generic version, because primitive arrays cannot bind to E[].
        if ( arr == null ) {
            if ( argName != null ) {
                throw new NullPointerException(String.format("argument %s cannot be null", argName.trim()));
            } else {
                throw new NullPointerException("argument cannot be null");
            }
        }
        if ( arr.length == 0 ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("argument %s cannot be empty", argName.trim()));
            } else {
                throw new IllegalArgumentException("argument cannot be empty");
            }
        }
    }


    /**
     * Check an array must not be <code>null</code> or empty. <br>
     *
     * @param arr
     *      The array will not be <code>null</code> or empty after checking is passed.
     * @param argName
     *      Parameter name.
     *
     * @throws NullPointerException
     *      When <code>arr</code> is <code>null</code>.
     * @throws IllegalArgumentException
     *      When <code>arr</code> is empty.
     */
    public static void notEmpty(final int[] arr,
                                final String argName) {

        // Same as the byte[] overload, for int arrays.
        if ( arr == null ) {
            if ( argName != null ) {
                throw new NullPointerException(String.format("argument %s cannot be null", argName.trim()));
            } else {
                throw new NullPointerException("argument cannot be null");
            }
        }
        if ( arr.length == 0 ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("argument %s cannot be empty", argName.trim()));
            } else {
                throw new IllegalArgumentException("argument cannot be empty");
            }
        }
    }


    /**
     * Check an array must not be <code>null</code> or empty. <br>
     *
     * @param arr
     *      The array will not be <code>null</code> or empty after checking is passed.
     * @param argName
     *      Parameter name.
     *
     * @throws NullPointerException
     *      When <code>arr</code> is <code>null</code>.
     * @throws IllegalArgumentException
     *      When <code>arr</code> is empty.
     */
    public static void notEmpty(final long[] arr,
                                final String argName) {

        // Same as the byte[] overload, for long arrays.
        if ( arr == null ) {
            if ( argName != null ) {
                throw new NullPointerException(String.format("argument %s cannot be null", argName.trim()));
            } else {
                throw new NullPointerException("argument cannot be null");
            }
        }
        if ( arr.length == 0 ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("argument %s cannot be empty", argName.trim()));
            } else {
                throw new IllegalArgumentException("argument cannot be empty");
            }
        }
    }


    /**
     * Check a index is valid <code>&gt;= 0</code>. <br>
     *
     * @param idx
     *      The index will be valid after checking is passed.
     * @param argName
     *      Parameter name.
     *
     * @throws ArrayIndexOutOfBoundsException
     *      When <code>idx</code> is invalid.
     */
    public static void validIndex(final int idx,
                                  final String argName) {

        // Only the lower bound is checked; any non-negative index passes.
        if ( idx < 0 ) {
            if ( argName == null ) {
                // The argName is not trimmed here, unlike in the null checks.
                throw new ArrayIndexOutOfBoundsException(String.format("invalid index : %s", idx));
            } else {
                throw new ArrayIndexOutOfBoundsException(String.format("invalid index value of \"%s\": %s",
                        argName,
                        idx));
            }
        }
    }


    /**
     * Check a index is valid between <code>&gt;= 0</code> and <code>&lt;=</code> maximum. <br>
     *
     * @param idx
     *      The index will be valid after checking is passed.
     * @param argName
     *      Parameter name.
     * @param max
     *      The max value.
     *
     * @throws ArrayIndexOutOfBoundsException
     *      When <code>idx</code> is invalid.
     */
    public static void validIndex(final int idx,
                                  final String argName,
                                  final int max) {

        // Both bounds are inclusive: with max 5, indexes 0 to 5 pass and 6 fails. To check an
        // array index, the caller passes length - 1.
        if ( idx < 0 || idx > max ) {
            if ( argName == null ) {
                throw new ArrayIndexOutOfBoundsException(String.format("invalid index : %s, upper is %d",
                        idx,
                        max));
            } else {
                throw new ArrayIndexOutOfBoundsException(String.format("invalid index value of \"%s\": %s, upper is %d",
                        argName,
                        idx,
                        max));
            }
        }
    }


    /**
     * Check a number is bigger than <code>min</code>. E.g. <code>greaterThan(size, "size", 0);</code>. <br>
     *
     * @param numberTest
     *      Number will be validated.
     * @param argName
     *      Parameter name.
     * @param min
     *      Minimum.
     *
     * @throws IllegalArgumentException
     *      If <code>numberTest &lt;= min</code>.
     */
    public static void greaterThan(final int numberTest,
                                   final String argName,
                                   final int min) {

        // The check is strict: greaterThan(0, "size", 0) throws and 1 passes.
        if ( numberTest <= min ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should > %d",
                        argName,
                        numberTest,
                        min));
            } else {
                throw new IllegalArgumentException(String.format("invalid value: %d, should > %d",
                        numberTest,
                        min));
            }
        }
    }


    /**
     * Check a number is bigger than <code>min</code>. E.g. <code>greaterThan(size, "size", 0);</code>. <br>
     *
     * @param number
     *      Number will be validated.
     * @param argName
     *      Parameter name.
     * @param min
     *      Minimum.
     *
     * @throws IllegalArgumentException
     *      If <code>number &lt;= min</code>.
     */
    public static void greaterThan(final long number,
                                   final String argName,
                                   final long min) {

        // This is the long overload with the same strict rule.
        if ( number <= min ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should > %d",
                        argName,
                        number,
                        min));
            } else {
                throw new IllegalArgumentException(String.format("invalid value: %d, should > %d", number, min));
            }
        }
    }


    /**
     * Check a number is bigger than or equal to <code>min</code>. E.g. <code>greaterThanOrEqual(idx, "idx", 0);</code>. <br>
     *
     * @param numberTest
     *      Number will be validated.
     * @param argName
     *      Parameter name.
     * @param min
     *      Minimum.
     *
     * @throws IllegalArgumentException
     *      If <code>numberTest &lt; min</code>.
     */

    public static void greaterThanOrEqual(final int numberTest,
                                          final String argName,
                                          final int min) {

        // Equality passes: greaterThanOrEqual(0, "idx", 0) is accepted and -1 throws.
        if ( numberTest < min ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should >= %d",
                        argName,
                        numberTest,
                        min));
            } else {
                throw new IllegalArgumentException(String.format("invalid value: %d, should >= %d",
                        numberTest,
                        min));
            }
        }
    }


    /**
     * Check a number is bigger than or equal to <code>min</code>. E.g. <code>greaterThanOrEqual(idx, "idx", 0);</code>. <br>
     *
     * @param number
     *      Number will be validated.
     * @param argName
     *      Parameter name.
     * @param min
     *      Minimum.
     *
     * @throws IllegalArgumentException
     *      If <code>number &lt; min</code>.
     */

    public static void greaterThanOrEqual(final long number,
                                          final String argName,
                                          final long min) {

        // This is the long overload with the same inclusive rule.
        if ( number < min ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should >= %d",
                        argName,
                        number,
                        min));
            } else {
                throw new IllegalArgumentException(String.format("invalid value: %d, should >= %d", number, min));
            }
        }
    }


    /**
     * Check a object is greater than <code>min</code>. E.g.<code>greaterThan(idx, "idx", 0);</code>. <br>
     *
     * @param obj
     *      Object will be validated.
     * @param argName
     *      Parameter name.
     * @param min
     *      Minimum.
     * @param <T>
     *      Type of <code>obj</code>.
     *
     * @throws IllegalArgumentException
     *      If <code>obj &lt;= min</code>.
     */
    public static <T extends Comparable<T>> void greaterThan(final T obj,
                                                             final String argName,
                                                             final T min) {

        // A null obj throws NullPointerException before compareTo is reached. A null min is handed
        // to compareTo as is.
        notNull(obj, argName);
        // The comparison uses the type's natural order. For BigDecimal, compareTo ignores scale,
        // so 1.0 is not greater than 1.
        if ( obj.compareTo(min) <= 0 ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s, should > %s",
                        argName,
                        obj,
                        min));
            } else {
                throw new IllegalArgumentException(String.format("invalid value: %s, should > %s", obj, min));
            }
        }
    }


    /**
     * Check a object is greater than or equal to <code>min</code>. E.g.<code>greaterThanOrEqual(idx, "idx", 0);</code>. <br>
     *
     * @param obj
     *      Object will be validated.
     * @param argName
     *      Parameter name.
     * @param min
     *      Minimum.
     * @param <T>
     *      Type of <code>obj</code>.
     *
     * @throws IllegalArgumentException
     *      If <code>obj &lt; min</code>.
     */
    public static <T extends Comparable<T>> void greaterThanOrEqual(final T obj,
                                                                    final String argName,
                                                                    final T min) {

        // Null handling is the same as in the strict version.
        notNull(obj, argName);
        // Equal values pass; only a result below zero throws.
        if ( obj.compareTo(min) < 0 ) {
            if ( argName != null ) {
                throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s, should > %s",
                        argName,
                        obj,
                        min));
            } else {
                throw new IllegalArgumentException(String.format("invalid value: %s, should > %s", obj, min));
            }
        }
    }


    /**
     * Check a date is after another. <br>
     *
     * @param date1
     *      The first date.
     * @param date2
     *      The second date.
     * @param argName1
     *      The first date argument name.
     * @param argName2
     *      The second date argument name.
     *
     * @throws IllegalArgumentException
     *      If <code>date1</code> not after <code>date2</code>.
     */
    public static void after(final Date date1,
                             final Date date2,
                             final String argName1,
                             final String argName2) {

        // Both dates are checked for null first, each under its own argument name.
        notNull(date1, argName1);
        notNull(date2, argName2);

        // The check is strict: identical instants are rejected.
        if ( ! date1.after(date2) ) {
            throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s and \"%s\": %s, first should after second",
                    argName1,
                    date1,
                    argName2,
                    date2));
        }
    }


    /**
     * Check a date is after or equal to another. <br>
     *
     * @param date1
     *      The first date.
     * @param date2
     *      The second date.
     * @param argName1
     *      The first date argument name.
     * @param argName2
     *      The second date argument name.
     *
     * @throws IllegalArgumentException
     *      If <code>date1</code> is before <code>date2</code>.
     */
    public static void afterOrEqual(final Date date1,
                                    final Date date2,
                                    final String argName1,
                                    final String argName2) {

        notNull(date1, argName1);
        notNull(date2, argName2);

        // This accepts the first date when it is later than or at the same millisecond as the
        // second.
        if ( ! date1.after(date2) && ! date1.equals(date2) ) {
            throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s and \"%s\": %s, first should after or equal second",
                    argName1,
                    date1,
                    argName2,
                    date2));
        }
    }


    /**
     * Check a condition is <code>true</code>, or rise a {@link IllegalStateException}. <br>
     *
     * @param condition
     *      The condition expect to be <code>true</code>.
     * @param expression
     *      A descript expression of condition.
     *
     * @throws IllegalStateException
     *      If <code>condition</code> is <code>false</code>.
     */
    public static void satisfy(final boolean condition,
                               final String expression) {

        // This uses IllegalStateException, unlike the argument checks, which use
        // IllegalArgumentException.
        if ( ! condition ) {
            if ( expression == null ) {
                throw new IllegalStateException("condition not satisfied");
            } else {
                throw new IllegalStateException("condition \"" + expression + "\" not satisfied");
            }
        }
    }


    /**
     * Throw invalid exception. <br>
     *
     * @param v
     *      The value.
     * @param argName
     *      Parameter name.
     */
    public static void invalidate(final Object v,
                                  final String argName) {

        // This always throws; it is meant to be called once a value is already known to be bad.
        if ( argName == null ) {
            throw new IllegalArgumentException("invalid value: " + v);
        } else {
            throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s", argName, v));
        }
    }


    /**
     * Check string is not empty and trimmed. E.g. group name argument. <br>
     *
     * @param v
     *      The string.
     * @param argName
     *      Parameter name.
     *
     * @return Trimmed string.
     *
     * @see #notBlank(String, String)
     */
    public static String checkString(final String v,
                                     final String argName) {

        // This throws for null or blank. On success the returned value is trimmed, so " a " gives
        // "a".
        notBlank(v, argName);

        return v.trim();
    }


    /**
     * Check string blank and trim. This method will not throw any exceptions. <br>
     * Null string will be converted to empty string, string will be <code>trim()</code>. <br>
     *
     * @param str
     *      String may with whitespace.
     *
     * @return The trimmed string. Never <code>null</code>.
     */
    public static String checkString(final String str) {

        // This never throws: null gives "" and " a " gives "a".
        return str == null ? "" : str.trim();
    }

}
