/*
 * Renders a data-bindable span element that takes content.
 */
package org.xx.armory.web.tags;

public class HtmlText extends DataBindableHtmlTagHandler implements DataBindable {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "span";
    }

    @Override
    protected boolean isEmptyContent() {
        return false;
    }
}
