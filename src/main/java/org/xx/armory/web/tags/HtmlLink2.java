/*
 * Works like the plain link tag but is built on the data-bindable base class. It returns the
 * parent's start result instead of always including the body.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

public final class HtmlLink2 extends DataBindableHtmlTagHandler {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_HREF = "#";

    /**
     * Defaults to "#". Only an explicit empty or all-space value leaves out the href attribute.
     */
    private String href = DEFAULT_HREF;
    private String target = "";

    public final String getHref() {
        return this.href;
    }

    public void setHref(final String value) {
        this.href = value == null ? DEFAULT_HREF : value.trim();
    }

    public final String getTarget() {
        return this.target;
    }

    public void setTarget(final String value) {
        this.target = value == null ? "" : value.trim();
    }

    @Override
    protected String getTagName() {
        return "a";
    }

    @Override
    public int doStartTag() throws JspException {
        if(!this.getHref().isEmpty()) {
            if(!TagUtils.isDynamicExpression(this.getHref())) {
                this.setValue("href", this.getHref());
            } else {
                // For example, ':item.url' produces my-href="item.url" for the myHref directive.
                this.setValue("my-href", TagUtils.getDynamicExpression(this.getHref()));
            }
        }
        if(!this.getTarget().isEmpty()) {
            this.setValue("target", this.getTarget());
        }

        // Whether the body is evaluated is left to the parent.
        return super.doStartTag();
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
