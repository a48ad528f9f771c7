/*
 * Statement text part made of a prepend string, an append string, a joint string and a list of
 * conditional items, positioned by the index inherited from DbText. Callers read the parts through
 * getters; the items come back as a read-only view.
 */
package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;

/**
 * Used for existential conditions.
 */
public final class DbDynamicText extends DbText {
    private final String prepend;
    private final String append;
    private final String joint;
    private final List<? extends DbDynamicTextItem> items;


    /**
     * Null prepend, append or joint throws NullPointerException before any field is set; items is
     * turned into a list by Converter.toList.
     */
    public DbDynamicText(final LineInfo lineInfo, final int index, final String prepend, final String append,
            final String joint, final Iterable<? extends DbDynamicTextItem> items) {
        super(lineInfo, index);
        if (prepend == null) {
            throw new NullPointerException("prepend");
        }
        if (append == null) {
            throw new NullPointerException("append");
        }
        if (joint == null) {
            throw new NullPointerException("joint");
        }
        this.prepend = prepend;
        this.append = append;
        this.joint = joint;
        this.items = Converter.toList(items);
    }


    public String getPrepend() {
        return prepend;
    }


    public String getAppend() {
        return append;
    }


    public String getJoint() {
        return joint;
    }


    public Collection<DbDynamicTextItem> getItems() {
        return Collections.unmodifiableCollection(items);
    }


    /**
     * Hashing and equality use only the index, so two dynamic texts at the same index are equal
     * even when their strings or items differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
        // The exact-class check means this never equals another DbText subclass that has the same
        // index.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DbText other = (DbText) obj;
        if (getIndex() != other.getIndex()) {
            return false;
        }
        return true;
    }
}
