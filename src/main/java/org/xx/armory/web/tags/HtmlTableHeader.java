package org.xx.armory.web.tags;

/**
 * Renders a th header cell with the same body rule as the td cell.
 */
public final class HtmlTableHeader extends HtmlTableCell {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTagName() {
        return "th";
    }
}
