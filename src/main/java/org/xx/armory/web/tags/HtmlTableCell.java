/*
 * Renders a data-bindable td cell whose body is included only when no bound value is set.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class HtmlTableCell extends DataBindableHtmlTagHandler implements DataBindable {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "td";
    }

    @Override
    public int doStartTag() throws JspException {
        // Called first so the cell tag and its attributes are written before the body is decided.
        super.doStartTag();

        // Body is only evaluated when no bound value is given.
        return this.getValue().isEmpty() ?
                Tag.EVAL_BODY_INCLUDE : Tag.SKIP_BODY;
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
