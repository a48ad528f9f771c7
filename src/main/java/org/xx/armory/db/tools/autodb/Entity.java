package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * An entity: a named, ordered list of fields that becomes an entity class and its mapper.<br/>
 * All instances of this class is immutable.
 */
public final class Entity extends ParsedObject {
    private final String name;
    /**
     * The order of the fields is the order of the constructor arguments and of the columns.
     */
    private final Collection<? extends Field> fields;


    /**
     * Name is required and trimmed.
     */
    public Entity(final LineInfo lineInfo, final String name, final Iterable<? extends Field> fields) {
        super(lineInfo);
        if (name == null) {
            throw new NullPointerException("name");
        }

        this.name = name.trim();
        this.fields = Converter.toList(fields);
    }


    public String getName() {
        return name;
    }


    /**
     * Read-only view. The widening to Collection<Field> is type-safe since the view rejects
     * writes.
     */
    public Collection<Field> getFields() {
        return Collections.unmodifiableCollection(fields);
    }


    /**
     * Identity rests only on the name.
     */
    @Override
    public int hashCode() {
        // Fields are ignored, so two entities with the same trimmed name but different fields are
        // equal.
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
        Entity other = (Entity) obj;
        return Objects.equals(name, other.name);
    }


    @Override
    public String toString() {
        return "Entity [name=" + name + "]";
    }
}
