/*
 * Renders a data-bindable button whose type attribute is "submit" or "button" depending on the
 * submit flag, and whose body is always included.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class HtmlButton extends DataBindableHtmlTagHandler implements DataBindable {

    private static final long serialVersionUID = 1L;

    /**
     * False by default, which gives type="button", so the button does not submit an enclosing
     * form.
     */
    private boolean submit = false;

    public final boolean isSubmit() {
        return this.submit;
    }

    public final void setSubmit(final boolean value) {
        this.submit = value;
    }

    @Override
    public int doStartTag() throws JspException {
        // The type is set before the parent start tag, which writes the attributes.
        this.setValue("type", this.isSubmit() ? "submit" : "button");

        // The parent's return value is ignored, so the body is always evaluated.
        super.doStartTag();
        return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    protected String getTagName() {
        return "button";
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
