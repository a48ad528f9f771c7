package org.xx.armory.web.response;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Write temporary file object to http response.
 * 
 * 
 */

public final class TempFileWriter implements HttpWriter {
    private Log logger ;
    private final String mimeType;
    private final byte[] content;

    /**
     * Constructor.
     * 
     * @param content content to write
     */

    public TempFileWriter(byte[] content) {
    	logger=LogFactory.getLog(TempFileWriter.class);
        // An empty MIME type is used; null content becomes an empty array, as in the other
        // constructor.
        this.mimeType = "";
        this.content = content == null ? new byte[0] : content;
    }

    /**
     * Constructor.
     * 
     * @param mimeType mime type of the content
     * @param content content to write
     */

    public TempFileWriter(String mimeType, byte[] content) {
    	logger=LogFactory.getLog(TempFileWriter.class);
        this.mimeType = mimeType == null ? "" : mimeType.trim();
        // Null content becomes an empty array, so write outputs nothing.
        this.content = content == null ? new byte[0] : content;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#mimeType()
     */

    @Override
    public String mimeType() {
        return mimeType;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#isText()
     */

    @Override
    public boolean isText() {
        return false;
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
        // Flushed but not closed, so the container still owns the response stream.
        final OutputStream output = new BufferedOutputStream(response.getOutputStream());
        output.write(content);
        output.flush();
    }
}
