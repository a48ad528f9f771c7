/*
 * Renders an input element that reports itself as two-way to the parent's binding logic.
 */
package org.xx.armory.web.tags;

public class HtmlTextBox extends DataBindableHtmlTagHandler implements DataBindable {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "input";
    }

    @Override
    protected boolean isTwoWay() {
        return true;
    }
}
