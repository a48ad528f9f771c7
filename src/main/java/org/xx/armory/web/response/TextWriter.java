package org.xx.armory.web.response;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * A service result writer that writes result out as text.
 * 
 */

public class TextWriter implements HttpWriter {
    /**
     *
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#mimeType()
     */

    @Override
    public String mimeType() {
        return "text/plain";
    }

    /**
     *
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#isText()
     */

    @Override
    public final boolean isText() {
        return true;
    }

    /**
     *
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#write(java.lang.Object,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, java.lang.String)
     */

    @Override
    public void write(Object obj, HttpServletRequest request, HttpServletResponse response,
            String template) throws IOException {
        // A null result is written as an empty body.
        String s = obj == null ? "" : obj.toString();
        // Content length is counted in bytes of the response encoding
        response.setContentLength(s.getBytes(response.getCharacterEncoding()).length);
        // Goes through the response writer, so the same encoding used for the length applies.
        response.getWriter().write(s);
    }
}
