package org.xx.armory.web;

import java.util.Collections;
import java.util.Map;

import org.xx.armory.commons.MapBuilder;

/**
 * Defines MIME type map.
 */
public interface MIMETypes {
    /**
     * The default MIME type for unknown file extension.
     */
    public static final String DEFAULT_MIME = "application/octet-stream";

    /**
     * A set of commonly used file extensions and their associated MIME type.
     */
    public static final Map<String, String> EXT_MIME_MAP =
        Collections.unmodifiableMap(new MapBuilder<String, String>()
            // *.txt    Plain text file: MIME type text/plain
            .put(".txt", "text/plain")
            // *.text   Plain text file: MIME type text/plain
            .put(".text", "text/plain")
            // *.csv    Comma-separated values: MIME type text/comma-separated-values
            .put(".csv", "text/comma-separated-values")
            // *.css    Cascading Style Sheets: MIME type text/css.
            .put(".css", "text/css")
            // *.js    JavaScript code file: application/javascript
            .put(".js", "application/javascript")
            // *.html, *.htm    Hypertext Markup Language file: MIME type text/html
            .put(".html", "text/html").put(".htm", "text/html")
            // *.bmp    Bitmap image: MIME type image/bmp
            .put(".bmp", "image/bmp")
            // *.gif    Graphics Interchange File image: MIME type image/gif
            .put(".gif", "image/gif")
            // *.png    Portable Network Graphics image: MIME type image/png
            .put(".png", "image/png")
            // *.jpg, *.jpeg    Joint Photographic Experts Group image: MIME type image/jpeg
            .put(".jpg", "image/jpeg").put(".jpeg", "image/jpeg")
            // *.ico, *.icon    Icon image: MIME type image/x-icon
            .put(".ico", "image/x-icon").put(".icon", "image/x-icon")
            // *.swf    Adobe Flash Small Web Format file: MIME type application/x-shockwave-flash
            .put(".swf", "application/x-shockwave-flash")
            // *.pdf    Adobe Portable Document Format file: MIME type application/pdf
            .put(".pdf", "application/pdf")
            // *.zip    ZIP archive: MIME type application/zip.
            .put(".zip", "application/zip")
            // *.bz    BZip archive: MIME type application/x-bzip.
            .put(".bz", "application/x-bzip")
            // *.bz2    BZip2 archive: MIME type application/x-bzip2.
            .put(".bz2", "application/x-bzip2")
            // *.tar    Tape Archive: MIME type application/x-tar.
            .put(".tar", "application/x-tar")
            // *.rar    RAR archive: MIME type application/x-rar-compressed.
            .put(".rar", "application/x-rar-compressed")
            // *.xls    Microsoft Excel file: MIME type application/vnd.ms-excel
            .put(".xls", "application/vnd.ms-excel")
            // *.xlsx   Microsoft Excel Open XML Spreadsheet file: MIME type application/vnd.openxmlformats-officedocument.spreadsheetml.sheet
            .put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            // *.doc    Microsoft Word file: MIME type application/msword
            .put(".doc", "application/msword")
            // *.docx    Microsoft Word Open XML Document file: MIME type application/vnd.openxmlformats-officedocument.wordprocessingml.document
            .put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            // *.ppt    Microsoft PowerPoint file: MIME type application/vnd.ms-powerpoint
            .put(".ppt", "application/vnd.ms-powerpoint")
            // *.pptx    Microsoft PowerPoint Open XML Presentation file: MIME type application/vnd.openxmlformats-officedocument.presentationml.presentation
            .put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
            .buildHashMap());

}
