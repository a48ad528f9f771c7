/*
 * Callback for moving file content through streams. Both methods default to doing nothing, so an
 * implementer overrides only the direction it needs.
 */
package org.xx.armory.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ContentHandler {

    default void write(OutputStream out) throws IOException {
        // nothing
    }

    default void read(InputStream in) throws IOException {
        // nothing
    }

}
