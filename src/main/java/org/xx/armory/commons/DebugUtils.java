/*
 * Debugging helpers that find the first difference between two strings and render a string as
 * Unicode escapes.
 */
package org.xx.armory.commons;

import org.apache.commons.lang3.CharUtils;

public class DebugUtils {

    private DebugUtils() {
        assert false;
    }

    /**
     * 比较两个字符串
     * @param s1 字符串1
     * @param s2 字符串2
     * @return 字符串比较结果
     */
    public static StringComparisonResult compareString(String s1, String s2) {

        // null is treated as an empty string.
        int len1 = (s1 == null) ? 0 : s1.length();
        int len2 = (s2 == null) ? 0 : s2.length();

        // The loop runs to the longer length, and past the end of the shorter string its character
        // is null, so "ab" against "abc" is reported at index 2 with ch1 null.
        for(int i=0; (i < len1) || (i < len2); i++) {

            Character ch1 = (i < len1) ? s1.charAt(i) : null;
            Character ch2 = (i < len2) ? s2.charAt(i) : null;

            if ((ch1 != null) || (ch2 != null)) {
                if ((ch1 == null) || (ch2 == null) || (ch1.charValue() != ch2.charValue())) {
                    return StringComparisonResult.of(i, ch1, ch2);
                }
            }
        }
        // Reached only when both have the same length and characters, including when both are null
        // or empty.
        return StringComparisonResult.NONE;
    }

    /**
     * 打印字符串内容(转为Unicode，截取10个字符)
     * @param s 字符串(null则返回"[null]")
     */
    public static String dumpString(String s) {

        final int MAX_LEN = 10;

        if ( s == null ) {
            return "[null]";
        }
        if ( s.isEmpty() ) {
            return "[size=0,]";
        }
        StringBuilder   sb = new StringBuilder();

        for(int i = 0; ((i < s.length()) && (i < MAX_LEN)); i++) {
            sb.append(CharUtils.unicodeEscaped(s.charAt(i)));
        }
        return "[size=" + s.length() + "," + sb.toString() +
                ((s.length() > MAX_LEN) ? "...]" : "]");
    }

}
