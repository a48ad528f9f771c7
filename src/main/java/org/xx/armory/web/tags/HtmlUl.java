package org.xx.armory.web.tags;

/**
 * Renders a ul list container.
 */
public final class HtmlUl extends HtmlList {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "ul";
    }
}
