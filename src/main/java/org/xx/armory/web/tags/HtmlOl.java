/*
 * Renders an ol list container.
 */
package org.xx.armory.web.tags;

public final class HtmlOl extends HtmlList {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "ol";
    }
}
