package org.xx.armory.commons;

import org.apache.commons.lang3.CharUtils;

/**
 * Represents result of string comparison operator. <br>
 */
public final class StringComparisonResult {

    /**
     * The position of different character. If <code>diffPos &lt; </code>0 means the same. <br>
     */
    private final int diffPos;
    /**
     * Character 1 at the position of difference. <br>
     */
    private final Character ch1;
    /**
     * Character 2 at the position of difference. <br>
     */
    private final Character ch2;

    /**
     * Instance of same result. <br>
     */
    static final StringComparisonResult NONE = new StringComparisonResult(-1, null, null);


    /**
     * Construct an instance. <br>
     *
     * @param diffPos
     *      The position of different character. If <code>diffPos &lt; </code>0 means the same.
     * @param ch1
     *      Character 1 at the position of difference.
     * @param ch2
     *      Character 2 at the position of difference.
     */
    private StringComparisonResult(final int diffPos,
                                   final Character ch1,
                                   final Character ch2) {

        // A negative diffPos marks "no difference", and ch1/ch2 are then meaningless; NONE uses -1
        // with both null.
        this.diffPos = diffPos;
        this.ch1 = ch1;
        this.ch2 = ch2;
    }


    /**
     * Builder static method. <br>
     *
     * @param diffPos
     *      The position of different character. If <code>diffPos &lt; </code>0 means the same.
     * @param ch1
     *      Character 1 at the position of difference.
     * @param ch2
     *      Character 2 at the position of difference.
     *
     * @return New instance.
     */
    public static StringComparisonResult of(final int diffPos,
                                            final Character ch1,
                                            final Character ch2) {
        // This always creates a new instance, even for a negative position; NONE is not reused.
        return new StringComparisonResult(diffPos, ch1, ch2);
    }


    /**
     * Check two string are the same. <br>
     *
     * @return <code>true</code> if two string are same.
     */
    public final boolean isSame() {

        // Any negative position counts as same, not only -1.
        return this.diffPos < 0;
    }


    /**
     * Format a character. <br>
     *
     * @param ch
     *      The character to format. Can be <code>null</code>.
     *
     * @return The formatted result.
     */
    private static String formatCh(final Character ch) {

        if ( ch == null ) {
            return "null";
        } else {
            final char cc = ch;
            // Control characters are shown as a placeholder plus their escape, so a newline does
            // not break the output line.
            if ( Character.isISOControl(cc) ) {
                return "<?>(" + CharUtils.unicodeEscaped(cc) + ")";
            } else {
                return "'" + cc + "'(" + CharUtils.unicodeEscaped(cc) + ")";
            }
        }
    }


    @Override
    public final String toString() {

        // The same negative-position rule as isSame.
        if ( this.diffPos < 0 ) {
            return "No diff";
        } else {
            return "Diff at [" + this.diffPos + "] " +
                   formatCh(this.ch1) + " != " + formatCh(this.ch2);
        }
    }


    public static void main(final String[] args) {

        System.out.println(new StringComparisonResult(3, null, '中'));
    }

}
