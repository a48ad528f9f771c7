package org.xx.armory.db.tools.autodb;

import java.util.Objects;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * A field of an entity; its column name is the field name in upper case.<br/>
 * All instances of this class is immutable.
 */
public final class Field extends ParsedObject {
    private final String name;
    private final FieldType type;
    private final boolean key;
    /**
     * Description and default value are never null, though each may be empty.
     */
    private final String description;
    private final String defaultValue;


    /**
     * Name and type are required, and the name is trimmed. A null description or default value
     * becomes empty.
     */
    public Field(final LineInfo lineInfo, final String name, final FieldType type, final boolean key,
            final String description, final String defaultValue) {
        super(lineInfo);
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (type == null) {
            throw new NullPointerException("type");
        }

        this.name = name.trim();
        this.type = type;
        this.key = key;
        this.description = description == null ? "" : description.trim();
        this.defaultValue = defaultValue == null ? "" : defaultValue.trim();
    }


    public String getName() {
        return name;
    }


    public FieldType getType() {
        return type;
    }


    public boolean isKey() {
        return key;
    }


    public String getDescription() {
        return description;
    }


    public String getDefaultValue() {
        return defaultValue;
    }


    /**
     * Identity rests only on the name.
     */
    @Override
    public int hashCode() {
        // Only the trimmed name counts. Type, key flag, description and default value do not.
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
        Field other = (Field) obj;
        return Objects.equals(name, other.name);
    }


    @Override
    public String toString() {
        return "Field [name=" + name + ", type=" + type + ", key=" + key + "]";
    }
}
