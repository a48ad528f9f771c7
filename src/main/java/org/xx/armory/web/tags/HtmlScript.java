/*
 * Buffers its body and, at the end tag, adds the trimmed text to the page script array created by
 * the body tag. The body tag later writes each script once inside its own function.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

public final class HtmlScript extends BaseTagHandler implements BodyTag {

    private static final long serialVersionUID = 1L;
    private BodyContent content;

    @Override
    public void setBodyContent(final BodyContent content) {
        this.content = content;
    }

    @Override
    public void doInitBody() throws JspException {
    }

    @Override
    public int doStartTag() throws JspException {
        // Buffering makes the container call setBodyContent, so content holds the body text by the
        // time doEndTag runs.
        return BodyTag.EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        /*
         * Save source to page context.
         */
        final ScriptArray scripts = (ScriptArray) this.pageContext.getAttribute(PageContextKeys.PAGE_SCRIPTS);
        // ScriptArray.add applies its notBlank check to the trimmed text and drops a script that
        // was already added.
        scripts.add(this.getScriptSource());

        return super.doEndTag();
    }

    private final String getScriptSource() {
        return this.content.getString().trim();
    }
}
