/*
 * Renders an anchor whose href is either a plain URL or, when it starts with ':', an angular
 * expression handed to the myHref directive. The body tag registers that directive. Target is
 * optional, and the body is always included.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public final class HtmlLink extends BaseHtmlTagHandler {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_HREF = "#";

    /**
     * Defaults to "#", so a link with no href still gets href="#". Only an explicit empty or
     * all-space value leaves out the attribute.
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
                // For example, ':item.url' produces my-href="item.url".
                this.setValue("my-href", TagUtils.getDynamicExpression(this.getHref()));
            }
        }
        if(!this.getTarget().isEmpty()) {
            this.setValue("target", this.getTarget());
        }

        // The parent's result is ignored, so the link body is always evaluated.
        super.doStartTag();
        return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
