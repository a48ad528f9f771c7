package org.xx.armory.web.response;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * A writer that turns service result object to http response.
 * <p>
 * {@link HtmlWriter} passes the service result object to the template as request attribute
 * <code>&quot;__view_data__&quot;</code>.
 *
 */

public interface HttpWriter {
    /**
     *
     * @return the mime type this writer produces.
     */

    String mimeType();

    /**
     * Check whether current writer treats response content as text
     *
     * @return true if it is, false otherwise.
     */

    boolean isText();

    /**
     * Write result of function invocation into HTTP output
     *
     * @param obj
     *            result of function invocation
     * @param request
     *            HTTP request object
     * @param response
     *            HTTP response object
     * @param template
     *            corresponding template name,usually it makes sense for
     *            {@link HtmlWriter} only.
     */

    void write(Object obj, HttpServletRequest request, HttpServletResponse response, String template)
            throws IOException;
}
