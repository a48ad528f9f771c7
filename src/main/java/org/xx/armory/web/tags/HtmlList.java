package org.xx.armory.web.tags;

/**
 * Abstract ul or ol tag
 */
public abstract class HtmlList extends HtmlContainer {

    private static final long serialVersionUID = 1L;
}
