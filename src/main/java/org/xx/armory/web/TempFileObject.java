package org.xx.armory.web;

import org.xx.armory.commons.Validators;

/**
 * This class is an immutable representation of (Upload) file.
 */
public final class TempFileObject {
    /**
     * A dummy object.
     */
    public static final TempFileObject NONE = new TempFileObject("dummy", null);

    /**
     * A null content becomes an empty array, so size is 0 rather than failing. The given array is
     * stored as-is and getContent returns that same array.
     */
    public TempFileObject(String fileName, byte[] content) {
        // Validate the file name.
        this.name = Validators.checkString(fileName, "fileName");

        // The content.
        this.content = (content == null ? (new byte[0]) : content);
    }

    /**
     * The file name (without path).
     */
    private final String name;

    /**
     * The content.
     */
    private final byte[] content;

    /**
     * Gets the (upload) file name (without path).
     * @return
     *     The file name.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Gets the content.
     * @return
     *     The content.
     */
    public final byte[] getContent() {
        return this.content;
    }

    /**
     * Gets the file size.
     * @return
     *     The file size in bytes.
     */
    public final long getSize() {
        return content.length;
    }

}
