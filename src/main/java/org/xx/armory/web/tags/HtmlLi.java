/*
 * Renders an li element with the data binding support of its parent class.
 */
package org.xx.armory.web.tags;

public final class HtmlLi extends DataBindableHtmlTagHandler {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "li";
    }
}
