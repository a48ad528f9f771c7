package org.xx.armory.db.tools.autodb;

/**
 * Each constant's comment gives the test a dynamic text item performs on its parameter.
 */
public enum DynamicTextType {
    /** == null */
    IS_NULL,

    /** != null */
    IS_NOT_NULL,

    /** == '' */
    IS_EMPTY,

    /** != '' */
    IS_NOT_EMPTY,

    /** == null or == '' */
    IS_NULL_OR_EMPTY,

    /** == something */
    EQUALS,

    /** != something */
    NOT_EQUALS,

    /** in ( something1 , something2 , ...) */
    IN,

    /** not in ( something1 , something2 , ...) */
    NOT_IN,
}
