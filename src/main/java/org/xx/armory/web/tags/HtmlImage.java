/*
 * Renders an img tag whose source is resolved under the current theme's images directory, relative
 * to the page.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

import org.xx.armory.web.Paths;

public final class HtmlImage extends BaseHtmlTagHandler {

    private static final long serialVersionUID = 1L;

    private String src = "";

    public final String getSrc() {
        return this.src;
    }

    public final void setSrc(final String value) {
        this.src = value == null ? "" : value.trim();
    }

    @Override
    public int doStartTag() throws JspException {
        if(!this.getSrc().isEmpty()) {
            // A plain value goes into src. A value starting with ':' goes into ng-src with the
            // prefix removed, still joined under the themed images path.
            if(!TagUtils.isDynamicExpression(this.getSrc())) {
                this.setValue("src", TagUtils.evalRelThemeUrl(this.pageContext, Paths.IMAGES, this.getSrc()));
            } else {
                this.setValue("ng-src", TagUtils.evalRelThemeUrl(this.pageContext,
                        Paths.IMAGES, TagUtils.getDynamicExpression(this.getSrc())));
            }
        }

        // An empty src writes no source attribute at all.
        return super.doStartTag();
    }

    @Override
    protected String getTagName() {
        return "img";
    }
}
