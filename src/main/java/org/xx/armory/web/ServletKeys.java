package org.xx.armory.web;

/**
 * Defines keys used by servlets.
 */
public interface ServletKeys {
    /**
     * Route table will be stored in this field.
     */
    public static final String ROUTE_TABLE = "__route_table__";

    /**
     * The theme.
     */
    public static final String THEME = "__theme__";

    /**
     * Module wrapper chain.
     */
    public static final String MODULE_WRAPPERS = "__module_wrapper_chain__";
}
