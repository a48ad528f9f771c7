package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * A module of entities and statements; each module becomes one DAO class.<br/>
 * All instances of this class is immutable.
 */
public final class DbModule extends ParsedObject {
    private final String name;
    /**
     * An empty package means the module's classes sit in the root package.
     */
    private final String package_;
    private final String description;
    private final Collection<? extends Entity> entities;
    private final Collection<? extends DbStatement> statements;


    /**
     * Name is required and trimmed. A null package or description becomes empty, so these getters
     * never return null.
     */
    public DbModule(final LineInfo lineInfo, final String name, final String package_, final String description,
            final Iterable<? extends Entity> entities, final Iterable<? extends DbStatement> statements) {
        super(lineInfo);
        if (name == null) {
            throw new NullPointerException("name");
        }

        this.name = name.trim();
        this.package_ = package_ == null ? "" : package_.trim();
        this.description = description == null ? "" : description.trim();
        this.entities = Converter.toList(entities);
        this.statements = Converter.toList(statements);
    }


    public String getName() {
        return name;
    }


    public String getPackage() {
        return package_;
    }


    public String getDescription() {
        return description;
    }


    /**
     * Read-only view: callers cannot add or remove entities through it. The widening to
     * Collection<Entity> is type-safe because the view rejects writes.
     */
    public Collection<Entity> getEntities() {
        return Collections.unmodifiableCollection(entities);
    }


    public Collection<DbStatement> getStatements() {
        return Collections.unmodifiableCollection(statements);
    }


    /**
     * Identity rests only on the name, so a second module with the same name is a duplicate.
     */
    @Override
    public int hashCode() {
        // The name is trimmed and never null after construction, so modules that differ only in
        // surrounding spaces are equal.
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
        DbModule other = (DbModule) obj;
        return Objects.equals(name, other.name);
    }


    @Override
    public String toString() {
        return "DbModule [name=" + name + ", package=" + package_ + ", description=" + description + "]";
    }
}
