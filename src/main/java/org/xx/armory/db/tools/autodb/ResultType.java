package org.xx.armory.db.tools.autodb;

/**
 * Single-row types expect one row, LIST_ types zero or more rows, and ARRAY types several columns.
 */
public enum ResultType {
    /** Entities. */
    ENTITIES,

    /** Single entity. */
    ENTITY,

    /** One column one row string. */
    STRING,

    /** One column one row integer. */
    INTEGER,

    /** One column one row decimal. */
    DECIMAL,

    /** One column one row double. */
    DOUBLE,

    /** One column one row datetime. */
    DATETIME,

    /** One column one row boolean. */
    BOOLEAN,

    /** One column one row byte[]. */
    BINARY,

    /** Multiple columns, one row, and the result will be put into Object[]. */
    ARRAY,

    /** One column, 0 or more rows, String. */
    LIST_STRING,

    /** One column, 0 or more rows, Integer. */
    LIST_INTEGER,

    /** One column, 0 or more rows, BigDEcimal. */
    LIST_DECIMAL,

    /** One column, 0 or more rows, Date. */
    LIST_DATETIME,

    /** One column, 0 or more rows, double. */
    LIST_DOUBLE,

    /** One column, 0 or more rows, boolean. */
    LIST_BOOLEAN,

    /** One column, 0 or more rows, byte[]. */
    LIST_BINARY,

    /** Multiple columns, 0 or more rows, Object[]. */
    LIST_ARRAY,

    /** Update statement, returns how many rows have been affected. */
    UPDATED_COUNT;
}
