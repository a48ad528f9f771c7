/*
 * Streams one stored file from the virtual file system into the HTTP response body. The
 * constructor fixes the provider and the file id. write ignores the result object and template,
 * wraps the response output stream in a buffer, and lets the provider push the file content
 * through a callback that copies it across. The writer declares no MIME type (null) and reports
 * itself as non-text.
 */
package org.xx.armory.web.response;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.FileSystemProvider;

/**
 * 
 * Write file content to http response.
 * 
 * 
 */

public final class FileWriter implements HttpWriter {
    private Log logger ;
    private FileSystemProvider vfs;
    private long fileId;

    /**
     * Constructor.
     * 
     * @param vfs file system to read the content from
     * @param fileId id of the file to write
     */

    public FileWriter(FileSystemProvider vfs, long fileId) {
    	logger=LogFactory.getLog(FileWriter.class);
        // The provider must be non-null; the file id is not checked here and is looked up only
        // when write runs.
        Validators.notNull(vfs, "vfs");
        this.vfs = vfs;
        this.fileId = fileId;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#mimeType()
     */

    @Override
    public String mimeType() {
        return null;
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
    public void write(Object obj, HttpServletRequest request, final HttpServletResponse response,
            String template) throws IOException {
        final OutputStream output = new BufferedOutputStream(response.getOutputStream());
        // The provider opens the content for fileId and hands its stream to this callback, which
        // copies every byte into the buffered output.
        vfs.readContent(fileId, new ContentHandler() {
            @Override
            public void read(final InputStream input) throws IOException {
                IOUtils.copy(input, output);
            }
        });

        // The buffered stream is never closed, so this flush is what sends any bytes still held in
        // the buffer to the response.
        output.flush();
    }
}
