/*
 * Renders a div container that can bind to a data source controller.
 */
package org.xx.armory.web.tags;

public final class HtmlDiv extends HtmlContainer {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "div";
    }
}
