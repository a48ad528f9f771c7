/*
 * Renders a table container that opens a tbody right after the table tag and closes it before the
 * table ends, so the body rows land inside the tbody.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public final class HtmlTable extends HtmlContainer {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "table";
    }

    @Override
    public int doStartTag() throws JspException {
        super.doStartTag();
        this.getRenderer().startTag("tbody", false);

        return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        // Closes the tbody before the parent handles the table's end, mirroring the order in
        // doStartTag.
        this.getRenderer().endTag();

        return super.doEndTag();
    }
}
