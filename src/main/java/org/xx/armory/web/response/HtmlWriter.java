/*
 * Renders a service result by forwarding the request to a JSP template. The template path is
 * either the explicit template argument or the request URL with any extension removed, and it is
 * placed under Paths.WEB_ROOT with ".jsp" appended. The result object and the original request
 * path are stored as request attributes before the forward. A ServletException from the forward is
 * turned into an IOException so callers handle one exception type.
 */
package org.xx.armory.web.response;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.web.Paths;
import org.xx.armory.web.RequestKeys;

/**
 * 
 * A service result writer that writes html page, which is a dispatcher to jsp
 * template.
 * <p>
 * If no template name is given, the template path is derived from the request
 * path.
 * 
 * 
 */

public class HtmlWriter implements HttpWriter {
    private Log logger;

    /**
     * Constructor.
     * 
     */

    public HtmlWriter() {
        logger = LogFactory.getLog(HtmlWriter.class);
    }

    @Override
    public String mimeType() {
        return "text/html";
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    public void write(Object obj, HttpServletRequest request, HttpServletResponse response,
            String template) throws IOException {
        // The URL is servlet path plus path info, e.g. "/app" and "/orders/list.html" give
        // "/app/orders/list.html"; an empty result falls back to "/index".
        String relUrl = request.getPathInfo();
        if (relUrl == null) {
            relUrl = request.getServletPath();
        } else {
            relUrl = request.getServletPath() + relUrl;
        }
        if (StringUtils.isEmpty(relUrl)) {
            relUrl = "/index";
        }
        int slashPos = relUrl.lastIndexOf('/');
        int dotPos = relUrl.lastIndexOf('.');

        String path;
        // An explicit template takes priority and is used without stripping any extension.
        if (template != null && !template.isEmpty()) {
            path = template.trim();
        } else {
            // A dot counts as an extension only after the last slash: "/orders/list.html" (slash
            // 7, dot 12) becomes "/orders/list", while "/v1.2/list" (dot 3, slash 5) is kept
            // whole.
            if (dotPos <= slashPos) {
                // No extension included, no template specified: use the request path as is
                path = relUrl;
            } else {
                path = relUrl.substring(0, dotPos);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Using path: [" + path + "]");
        }
        RequestDispatcher dispatcher = request.getRequestDispatcher(Paths.WEB_ROOT + path + ".jsp");
        try {
            // Both attributes must be set before forwarding so the JSP can read them.
            request.setAttribute(RequestKeys.ORIGINAL_REQ_PATH, Paths.getPathInfo(request));
            request.setAttribute(RequestKeys.VIEW_DATA, obj);
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            // The root cause is rethrown directly if it is an IOException, otherwise wrapped; with
            // no cause the ServletException itself is wrapped.
            Throwable cause = e.getRootCause();
            if (cause instanceof IOException) { throw (IOException) cause; }
            if (cause != null) { throw new IOException(cause); }
            throw new IOException(e);
        }
    }
}
