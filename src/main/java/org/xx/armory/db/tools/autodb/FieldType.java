/*
 * Eight field value kinds; unlike DbParameterType it has MONEY and no START_ or END_ kinds.
 */
package org.xx.armory.db.tools.autodb;

public enum FieldType {
    STRING,
    INTEGER,
    DECIMAL,
    MONEY,
    DOUBLE,
    DATETIME,
    BOOLEAN,
    BINARY,
}
