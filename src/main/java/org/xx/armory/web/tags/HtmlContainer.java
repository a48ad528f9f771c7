/*
 * Base class for tags that wrap content. When a datasource is given, the element is bound to an
 * angular controller named after it, and the body is always evaluated.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public abstract class HtmlContainer extends BaseHtmlTagHandler {

    private static final long serialVersionUID = 1L;

    /**
     * An empty value means no ng-controller attribute. The setter trims input and maps null to
     * empty.
     */
    private String datasource = "";

    public final String getDatasource() {
        return this.datasource;
    }

    public final void setDatasource(final String value) {
        this.datasource = value == null ? "" : value.trim();
    }

    @Override
    public int doStartTag() throws JspException {
        if(!this.getDatasource().isEmpty()) {
            // Set before the parent start tag so that it is written along with the other
            // attributes.
            this.setValue("ng-controller", TagUtils.toNgControllerName(this.getDatasource()));
        }

        super.doStartTag();
        return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
