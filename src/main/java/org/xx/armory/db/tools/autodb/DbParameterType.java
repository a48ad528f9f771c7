/*
 * Kinds of statement parameter: seven plain value types, followed by six START_ and END_ kinds for
 * year, month and date.
 */
package org.xx.armory.db.tools.autodb;

public enum DbParameterType {
    /** String. */
    STRING,
    /** Integer. */
    INTEGER,
    /** decimal. */
    DECIMAL,
    /** double. */
    DOUBLE,
    /** datetime. */
    DATETIME,
    /** boolean. */
    BOOLEAN,
    /** byte[]. */
    BINARY,
    START_YEAR,
    START_MONTH,
    START_DATE,
    END_YEAR,
    END_MONTH,
    END_DATE,
}
