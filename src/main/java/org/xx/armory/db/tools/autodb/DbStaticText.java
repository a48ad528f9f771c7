/*
 * Holds one literal piece of SQL text together with the index kept by its DbText base, and rejects
 * a null text at construction.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;

/**
 * Plain SQL text of a statement, always emitted.
 */
public final class DbStaticText extends DbText {
    private final String text;


    public DbStaticText(final LineInfo lineInfo, final int index, final String text) {
        super(lineInfo, index);
        if (text == null) {
            throw new NullPointerException("text");
        }
        this.text = text;
    }


    public String getText() {
        return text;
    }


    /**
     * Only the index counts, matching equals, as in DbDynamicText.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With prime 31 and a start of 1 the hash is 31 + index, so index 4 hashes to 35.
        result = prime * result + getIndex();
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DbText other = (DbText) obj;
        // The text is not compared, so two static texts at the same index are equal even when
        // their SQL differs; the cast is safe because the classes matched just above.
        return getIndex() == other.getIndex();
    }


    @Override
    public String toString() {
        return "DbStaticText [index=" + getIndex() + ", text=" + text + "]";
    }
}
