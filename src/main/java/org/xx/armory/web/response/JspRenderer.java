package org.xx.armory.web.response;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xx.armory.commons.Validators;

/**
 *
 * A simple tag renderer for JSP pages.
 * <p>
 * <b>Caution: text written by {@link #write(String)} is escaped, text written by
 * {@link #writeRaw(String)} is not. e.g. after startTag("a"), write("ok") writes
 * "&lt;a&gt;ok", however after startTag("div"), writeRaw("&lt;span
 * id='abc'&gt;") writes "&lt;div&gt;&lt;span id='abc'&gt;"</b>
 * </p>
 * <p>
 * Always call {@link #endTag()} in finally block in case errors occur.
 * </p>
 *
 */

public final class JspRenderer implements Closeable {
    /**
     * tagNames and emptyContents act as parallel stacks and must always have the same depth.
     */
    private final Deque<String> tagNames;
    /**
     * Each entry records whether the current start tag is still open without its ">" so it can end
     * as "/>".
     */
    private final Deque<Boolean> emptyContents;
    private final Map<String, String> attributes;
    private final JspWriter writer;
    /**
     * Becomes false after close, after which every write method throws.
     */
    private boolean valid;

    /**
     * Constructor.
     *
     * @param writer
     *            Jsp writer
     */

    public JspRenderer(JspWriter writer) {
        Validators.notNull(writer, "writer");
        this.tagNames = new ArrayDeque<String>();
        this.emptyContents = new ArrayDeque<Boolean>();
        this.attributes = new LinkedHashMap<String, String>();
        this.writer = writer;
        this.valid = this.writer != null;
    }

    /**
     * At the top level, with no open tag, there is never a pending ">".
     */
    private final boolean isEmptyContent() {
        if (emptyContents.isEmpty()) { return false; }

        return emptyContents.peek().booleanValue();
    }

    private final void setEmptyContent(boolean empty) {
        // Only the top flag is replaced, so the stack depth stays unchanged.
        assert emptyContents.size() == tagNames.size();

        if (!emptyContents.isEmpty()) {
            emptyContents.pop();
            emptyContents.push(Boolean.valueOf(empty));
        }

        assert emptyContents.size() == tagNames.size();
    }

    private final void checkValid() {
        if (!valid) { throw new IllegalStateException("renderer is not valid"); }
    }

    /**
     * Set attribute for next tag
     *
     * @param attrName
     *            attribute name
     * @param attrValue
     *            attribute value
     */

    public final void setAttribute(String attrName, String attrValue) {
        // Attributes are buffered in insertion order and used by the next startTag only.
        attributes.put(Validators.checkString(attrName, "attrName"),
                Validators.checkString(attrValue, "attrValue"));
    }

    public final JspWriter getWriter() {
        return writer;
    }

    /**
     * Start a tag, write all stored attributes via {@link #setAttribute(String, String)}
     *
     * @param tagName
     *            name of the tag
     * @throws JspException
     */

    public final void startTag(String tagName) throws JspException {
        startTag(tagName, true);
    }

    /**
     * Start a tag, write all stored attributes.
     *
     * @param tagName
     *            name of the tag
     * @param emptyContent
     *            whether the start tag is left open so the tag can be closed as "/&gt;"
     * @throws JspException
     */

    public void startTag(String tagName, boolean emptyContent) throws JspException {
        checkValid();
        // Any content written inside a parent left open must first close that parent's start tag
        // with ">".
        boolean parentOpen = isEmptyContent();
        setEmptyContent(false);
        try {
            if (parentOpen) {
                writer.write(">");
            }
            writer.write("<"+tagName);

            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                writer.write(" ");
                writer.write(entry.getKey());
                writer.write("=");
                // Attribute values are HTML-escaped; attribute names are not.
                writer.write("\""+StringEscapeUtils.escapeHtml4(entry.getValue())+"\"");
            }
            if (!emptyContent) {
                writer.write(">");
            }
        } catch (IOException e) {
            throw new JspException(e);
        }

        // The stacks are pushed only after a successful write, so a failed start tag leaves no
        // entry for endTag to pop.
        tagNames.push(tagName);
        emptyContents.push(Boolean.valueOf(emptyContent));
        // Attributes are cleared so they never leak to the following tag.
        attributes.clear();
    }

    /**
     * Write a comment to tag, note the content will NOT be escaped
     *
     * @param s
     *            content to write
     * @throws JspException
     */

    public final void comment(String s) throws JspException {
        checkValid();

        try {
            if (isEmptyContent()) {
                writer.write(">");
            }

            if (s != null) {
                writer.write("<!-- "+s.trim()+" -->");
            }
        } catch (IOException e) {
            throw new JspException(e);
        }

        // After content has been written the tag can no longer end as "/>".
        setEmptyContent(false);
    }

    /**
     * Write a new line
     *
     * @throws JspException
     */

    public final void newline() throws JspException {
        checkValid();

        try {
            if (isEmptyContent()) {
                writer.write(">");
            }

            writer.println();
        } catch (IOException e) {
            throw new JspException(e);
        }

        setEmptyContent(false);
    }

    /**
     * Write a text content, which will escape
     *
     * @param s
     *            content to write
     * @throws JspException
     */

    public final void write(String s) throws JspException {
        checkValid();

        try {
            if (isEmptyContent()) {
                writer.write(">");
            }
            // null is written as empty, as writeScript does.
            writer.write(StringEscapeUtils.escapeHtml4(s==null?"":s));
        } catch (IOException e) {
            throw new JspException(e);
        }
        setEmptyContent(false);
    }

    /**
     * Finish the start tag without writing content, so the current tag will be
     * closed by an end tag instead of "/&gt;"
     *
     * @throws JspException
     */

    public final void writeEmptyContent() throws JspException {
        checkValid();

        try {
            if (isEmptyContent()) {
                writer.write(">");
            }
        } catch (IOException e) {
            throw new JspException(e);
        }
        setEmptyContent(false);
    }

    /**
     * Write a piece of script, automatically escaping it
     *
     * @param s content to write
     * @throws JspException
     */

    public final void writeScript(String s) throws JspException {
        checkValid();

        try {
            if (isEmptyContent()) {
                writer.write(">");
            }
            // Escapes for a JavaScript string context, not HTML; null is written as empty.
            writer.write(StringEscapeUtils.escapeEcmaScript(s==null?"":s));
        } catch (IOException e) {
            throw new JspException(e);
        }
        setEmptyContent(false);
    }

    /**
     * Write raw text without escaping
     *
     * @param obj content to write
     * @throws JspException
     */

    public final void writeRaw(Object obj) throws JspException {
        if (obj != null) {
            writeRaw(obj.toString());
        }
    }

    /**
     * Write raw text without escaping
     *
     * @param s content to write
     * @throws JspException
     */

    public final void writeRaw(String s) throws JspException {
        checkValid();

        try {
            if (isEmptyContent()) {
                writer.write(">");
            }
            writer.write(s==null?"":s);
        } catch (IOException e) {
            throw new JspException(e);
        }
        setEmptyContent(false);
    }

    /**
     * Write the end of current tag
     *
     * @throws JspException
     */

    public final void endTag() throws JspException {
        checkValid();
        // Calling endTag with no open tag makes pop throw NoSuchElementException.
        boolean emptyContent = emptyContents.pop().booleanValue();
        String tagName = tagNames.pop();

        try {
            if (emptyContent) {
                // A tag with no content is closed as "/>", e.g. startTag("br") then endTag() gives
                // "<br/>".
                writer.write("/>");
            } else {
                writer.write("</"+tagName+">");
            }
            // Flushes after every tag is closed.
            writer.flush();
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

    /**
     * {@inheritDoc}
     * @see java.io.Closeable#close()
     */

    @Override
    public final void close() throws IOException {
        writer.flush();
        valid = false;
    }
}
