package org.xx.armory.http;

/**
 * HTTP request methods known to the dispatcher and the routes.
 */
public enum HttpMethod {
    /** GET */
    GET,
    /** POST */
    POST,
    /** PUT */
    PUT,
    /** DELETE */
    DELETE,
    /** any other method */
    UNKNOWN
}
