/*
 * Renders a tr element that always evaluates its body.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public final class HtmlTableRow extends BaseHtmlTagHandler {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "tr";
    }

    @Override
    public int doStartTag() throws JspException {
        // The parent's result is ignored, so rows always include their body.
        super.doStartTag();

        return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
