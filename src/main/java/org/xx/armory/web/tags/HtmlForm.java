/*
 * Renders a form as a div carrying an ng-form attribute, so angular tracks a named form without a
 * real form element. The body is always included.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public final class HtmlForm extends BaseHtmlTagHandler {

    private static final long serialVersionUID = 1L;

    private String name = "";

    public final String getName() {
        return this.name;
    }

    public final void setName(final String value) {
        this.name = value == null ? "" : value.trim();
    }

    @Override
    public int doStartTag() throws JspException {
        /*
         * Write "form" as "div" and set "ng-form" attribute.
         */
        if(!this.getName().isEmpty()) {
            this.setValue("ng-form", this.getName());
        }

        super.doStartTag();
        return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    protected String getTagName() {
        return "div";
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
