/*
 * Builds and relates slash-separated paths as plain strings without touching any file system. join
 * yields a path with one leading slash, and relative computes how to get from one such path to
 * another using .. steps.
 */
package org.xx.armory.commons;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public final class PathUtils {
    private static final char DIRECTORY_SEPERATOR = '/';
    private static final String PARENT_DIRECTORY = ".."; //$NON-NLS-1$

    private PathUtils() {

    }

    @SafeVarargs
    public static String join(String first, String... more) {
        // Each extra part is trimmed and skipped if blank. Before a part is appended, one trailing
        // slash of the buffer is dropped, a slash is added unless the part starts with one, and
        // one trailing slash of the part is dropped; at the end a leading slash is added.
        // join("a/", " b ", "/c/") goes a/, a/b, a/b/c, then /a/b/c. The first argument is not
        // trimmed, and slashes inside a part are kept.
        first = Validators.checkString(first);
        if (first.isEmpty() && ArrayUtils.isEmpty(more)) {
            return "";
        }
        StringBuilder buf = new StringBuilder(first);
        if (!ArrayUtils.isEmpty(more)) {
            Arrays.asList(more) //
                    .stream() //
                    .map(s -> s == null ? "" : s.trim()) //$NON-NLS-1$
                    .filter(s -> !s.isEmpty()) //
                    .forEach(s -> {
                        if (buf.length() > 0 && buf.charAt(buf.length() - 1) == DIRECTORY_SEPERATOR) {
                            buf.deleteCharAt(buf.length() - 1);
                        }
                        if (s.charAt(0) != DIRECTORY_SEPERATOR) {
                            buf.append(DIRECTORY_SEPERATOR);
                        }
                        buf.append(s);
                        int lp = buf.length() - 1;
                        if (buf.charAt(lp) == DIRECTORY_SEPERATOR) {
                            buf.deleteCharAt(lp);
                        }
                    });
        }
        if (buf.length() > 0) {
            if (buf.charAt(0) != DIRECTORY_SEPERATOR) {
                buf.insert(0, DIRECTORY_SEPERATOR);
            }
        }
        return buf.toString();
    }

    /**
     * Joins the parts as {@link #join(String, String...)} joins its arguments.
     *
     * @param parts
     *            the parts; {@code null} or empty gives an empty string.
     * @return the joined path.
     */
    public static String join(String[] parts) {
        if (ArrayUtils.isEmpty(parts)) {
            return "";
        }
        return join(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * A dst not starting with a slash is returned unchanged. Otherwise both paths are split on
     * slashes, k is the first index where segments differ, and the last src segment counts as a
     * file: one .. for each src segment from k up to that last one, then the dst segments from k.
     * From /a/b/c.txt to /a/d/e.txt, k is 2 and the result is ../d/e.txt.
     */
    public static String relative(String src, String dst) {
        src = Validators.checkString(src);
        dst = Validators.checkString(dst);
        if (dst.length() > 0 && dst.charAt(0) != DIRECTORY_SEPERATOR) {
            return dst;
        }
        StringBuilder buf = new StringBuilder();
        String[] part1 = src.split("/"); //$NON-NLS-1$
        String[] part2 = dst.split("/"); //$NON-NLS-1$
        int c1 = part1.length;
        int c2 = part2.length;
        int c = c1 > c2 ? c1 : c2;
        int k = -1;

        for (int i = 0; i < c; i++) {
            String p1 = i < c1 ? part1[i] : ""; //$NON-NLS-1$
            String p2 = i < c2 ? part2[i] : ""; //$NON-NLS-1$
            if (!p1.equals(p2)) {
                k = i;
                break;
            }
        }

        // Identical segment lists leave k at -1, and the result is the last dst segment alone, so
        // relative("/a/b", "/a/b") gives b.
        if (k == -1) {// from source, have all of destination.
            return part2.length == 0 ? "" : part2[part2.length - 1]; //$NON-NLS-1$
        }
        for (int i = k; i < c1 - 1; i++) {
            if (i > k) {
                buf.append(DIRECTORY_SEPERATOR);
            }
            buf.append(PARENT_DIRECTORY);
        }
        for (int i = k; i < c2; i++) {
            if (buf.length() != 0) {
                buf.append(DIRECTORY_SEPERATOR);
            }
            buf.append(part2[i]);
        }
        return buf.toString();
    }
}
