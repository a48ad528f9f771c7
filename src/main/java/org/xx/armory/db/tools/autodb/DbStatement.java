/*
 * Immutable description of one generated SQL statement: its name, paging and read-only flags,
 * result type, entity name, auto key, description, text parts and parameters. The constructor
 * normalizes the strings and turns the iterables into lists; getters expose the lists as read-only
 * views. Statements are identified by name alone.
 */
package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * Represents a statement that would translate to a SQL statement.<br/>
 * All instances of this class is immutable.
 */
public final class DbStatement extends ParsedObject {
    private final String name;
    private final boolean allowPaging;
    private final boolean readonly;
    private final ResultType resultType;
    private final String entityName;
    private final String autoKey;
    private final String description;
    private final Collection<? extends DbText> texts;
    private final Collection<? extends DbParameter> parameters;


    /**
     * name, resultType, entityName and description must be non-null; autoKey may be null.
     */
    public DbStatement(final LineInfo lineInfo, final String name, final boolean allowPaging, final boolean readonly,
            final ResultType resultType, final String entityName, final String autoKey, final String description,
            final Iterable<? extends DbText> texts, final Iterable<? extends DbParameter> parameters) {
        super(lineInfo);
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (resultType == null) {
            throw new NullPointerException("resultType");
        }
        if (entityName == null) {
            throw new NullPointerException("entityName");
        }
        if (description == null) {
            throw new NullPointerException("description");
        }

        // Names are trimmed, so " find " and "find" give equal statements.
        this.name = name.trim();
        this.allowPaging = allowPaging;
        this.readonly = readonly;
        this.resultType = resultType;
        this.entityName = entityName.trim();
        // A null autoKey is stored as an empty string, so getAutoKey never returns null.
        this.autoKey = autoKey == null ? "" : autoKey.trim();
        this.description = description.trim();
        this.texts = Converter.toList(texts);
        this.parameters = Converter.toList(parameters);
    }


    public String getName() {
        return name;
    }


    public boolean isAllowPaging() {
        return allowPaging;
    }


    /**
     * Paging needs both the allowPaging flag and a multi-row single-column or entity result:
     * ENTITIES or any LIST_ type except LIST_ARRAY. For example, allowPaging true with ENTITY or
     * LIST_ARRAY gives false.
     */
    public boolean canUsePaging() {
        final ResultType rt = getResultType();

        return isAllowPaging()
                && (rt == ResultType.ENTITIES || rt == ResultType.LIST_BINARY || rt == ResultType.LIST_BOOLEAN
                        || rt == ResultType.LIST_DATETIME || rt == ResultType.LIST_DECIMAL || rt == ResultType.LIST_DOUBLE
                        || rt == ResultType.LIST_INTEGER || rt == ResultType.LIST_STRING);
    }


    public boolean isReadonly() {
        return readonly;
    }


    public ResultType getResultType() {
        return resultType;
    }


    public String getEntityName() {
        return entityName;
    }


    public String getAutoKey() {
        return autoKey;
    }


    public String getDescription() {
        return description;
    }


    public Collection<DbText> getTexts() {
        return Collections.unmodifiableCollection(texts);
    }


    public Collection<DbParameter> getParameters() {
        return Collections.unmodifiableCollection(parameters);
    }


    /**
     * Hash and equality depend only on the trimmed name, matching each other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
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
        DbStatement other = (DbStatement) obj;
        return Objects.equals(name, other.name);
    }


    /**
     * autoKey, texts and parameters are not included in this text.
     */
    @Override
    public String toString() {
        return "DbStatement [name=" + name + ", allowPaging=" + allowPaging + ", readonly=" + readonly
                + ", resultType=" + resultType + ", entityName=" + entityName + ", description=" + description + "]";
    }
}
