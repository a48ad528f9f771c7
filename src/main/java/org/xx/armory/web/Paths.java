package org.xx.armory.web;

import javax.servlet.http.HttpServletRequest;

import org.xx.armory.commons.Validators;

/**
 * Paths used in web application.
 */
public class Paths {

    /**
     * Tries to get the servlet path info from HTTP request. If none, try servlet path.
     *
     * @param request
     *     The request object.
     * @return
     *     The requested path.
     */
    public static String getPathInfo(HttpServletRequest request) {
        // Concatenates servlet path and path info and ensures one leading slash; for example
        // "/app" plus "/x" gives "/app/x", and an empty servlet path with no path info gives "/".
        Validators.notNull(request, "request");

        String result = request.getPathInfo();
        if (result == null) {
            result = request.getServletPath();
        }
        else {
            result = request.getServletPath() + result;
        }

        return result.startsWith("/") ? result : "/" + result;
    }

    private Paths() { }

    /**
     * The root of web stuff.
     */
    public static final String WEB_ROOT = "/web";

    /**
     * The root of theme items.
     */
    public static final String THEMES_ROOT = WEB_ROOT + "/themes";

    /**
     * The root path for images.
     */
    public static final String IMAGES = "images";

    /**
     * The root path for CSS files.
     */
    public static final String CSS = "css";

    /**
     * The root path for Javascript files.
     */
    public static final String JAVASCRIPTS = "js";

}
