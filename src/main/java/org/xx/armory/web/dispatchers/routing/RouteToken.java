/*
 * Base type for the pieces of a parsed route pattern. Each piece has a trimmed name (null becomes
 * empty) and a type, and subclasses implement match against a URL from a start position.
 */
package org.xx.armory.web.dispatchers.routing;

abstract class RouteToken {
    private final String name;
    private final RouteTokenType tokenType;

    protected RouteToken(String name, RouteTokenType tokenType) {
        this.name = (name == null) ? "" : name.trim();
        this.tokenType = tokenType;
    }

    public String getName() {
        return name;
    }

    public RouteTokenType getTokenType() {
        return tokenType;
    }

    abstract String match(final String url, int pos);
}
