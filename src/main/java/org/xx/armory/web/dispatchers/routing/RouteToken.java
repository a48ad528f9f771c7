package org.xx.armory.web.dispatchers.routing;

/**
 * Base of a parsed route pattern: a named placeholder or a literal text piece.
 */
abstract class RouteToken {
    private final String name1;
    private final RouteTokenType tokenType1;

    protected RouteToken(String nameA, RouteTokenType tokenTypeA) {
        // Null name becomes "", otherwise surrounding spaces are dropped.
        name1 = (nameA == null) ? "" : nameA.trim();
        tokenType1 = tokenTypeA;
    }

    public String getName() {
        return name1;
    }

    public RouteTokenType getTokenType() {
        return tokenType1;
    }

    /**
     * Returns the consumed part of url starting at pos, or null when it does not match.
     */
    abstract String match(final String url, int pos);
}
