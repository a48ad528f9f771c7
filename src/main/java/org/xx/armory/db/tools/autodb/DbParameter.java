package org.xx.armory.db.tools.autodb;

import java.util.Objects;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * A parameter of a statement; each one becomes an argument of the generated method.<br/>
 * All instances of this class is immutable.
 */
public final class DbParameter extends ParsedObject {
    private final String name;
    private final DbParameterType type;
    private final DbParameterMatch match;
    /**
     * Zero means no size is set on the parameter.
     */
    private final int size;


    /**
     * Name, type and match are required. The name is trimmed, while size is stored as given.
     */
    public DbParameter(final LineInfo lineInfo, final String name, final DbParameterType type,
            final DbParameterMatch match, final int size) {
        super(lineInfo);
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (match == null) {
            throw new NullPointerException("match");
        }

        this.name = name.trim();
        this.type = type;
        this.match = match;
        this.size = size;
    }


    public String getName() {
        return name;
    }


    public DbParameterType getType() {
        return type;
    }


    public DbParameterMatch getMatch() {
        return match;
    }


    public int getSize() {
        return size;
    }


    /**
     * Identity rests only on the name, so one statement cannot declare a parameter twice.
     */
    @Override
    public int hashCode() {
        // Only the trimmed name counts, so two parameters with the same name but a different type,
        // match or size are equal.
        return Objects.hashCode(name);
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
        DbParameter other = (DbParameter) obj;
        return Objects.equals(name, other.name);
    }


    @Override
    public String toString() {
        return "DbParameter [name=" + name + ", type=" + type + ", match=" + match + ", size=" + size + "]";
    }
}
