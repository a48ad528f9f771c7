package org.xx.armory.web;

/**
 * Defines keys used in HTTP request.
 */
public interface RequestKeys {
    /**
     * This attribute will be set by servlet. The original request path was recorded here.
     */
    public static final String ORIGINAL_REQ_PATH = "__original_req_path__";

    /**
     * Data transferred to view will be stored in this field.
     */
    public static final String VIEW_DATA = "__view_data__";
}
