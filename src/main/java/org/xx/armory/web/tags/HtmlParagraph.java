package org.xx.armory.web.tags;

/**
 * Renders a p container that can bind to a data source controller.
 */
public final class HtmlParagraph extends HtmlContainer {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "p";
    }
}
