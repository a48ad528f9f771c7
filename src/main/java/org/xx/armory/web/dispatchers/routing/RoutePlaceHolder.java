/*
 * Represents a named ${...} slot in a route pattern, which matches a run of the URL at a given
 * position using a compiled restriction expression, or word characters when no restriction is
 * given. Route walks its tokens in order and uses the returned text both as the placeholder value
 * and to advance its position. The default value is used only when the URL is already fully
 * consumed.
 */
package org.xx.armory.web.dispatchers.routing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines a route place holder, matched by a restriction pattern.
 */
final class RoutePlaceHolder extends RouteToken {
    private static final String DEFAULT_RESTRICTION_PATTERN = "[\\w]+";

    /**
     * With COMMENTS set, unescaped whitespace and # in a restriction are ignored.
     * UNICODE_CHARACTER_CLASS lets \w match non-ASCII letters and digits.
     */
    private static final int RESTRICTION_PATTERN_OPTIONS = (
        Pattern.CASE_INSENSITIVE |
        Pattern.COMMENTS |
        Pattern.DOTALL |
        Pattern.UNICODE_CASE |
        Pattern.UNICODE_CHARACTER_CLASS);

    public String getPattern() {
        return this.restriction.pattern();
    }

    public RoutePlaceHolder(String name, String _default, String restriction) {
        super(name, RouteTokenType.PLACEHOLDER);

        this._default = _default;
        restriction = (restriction == null ? DEFAULT_RESTRICTION_PATTERN : restriction);
        this.restriction = Pattern.compile(restriction, RESTRICTION_PATTERN_OPTIONS);
    }

    public String getDefault() {
        return this._default;
    }

    private final String _default;
    private final Pattern restriction;

    @Override
    final String match(String url, int pos) {
        // Anchored at pos: the caller advances by the match length.
        Matcher mo = restriction.matcher(url);
        // lookingAt anchors the match at pos but need not reach the end. With the default pattern,
        // "ab-c" matched from 0 yields "ab", leaving "-c" for the next token.
        mo.region(pos, url.length());

        return (mo.lookingAt() ? mo.group(0) : null);
    }

    @Override
    public String toString() {
        return String.format("%s: %s", this.getName(), getPattern());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (obj.getClass() != this.getClass()) {
            return false;
        }

        RoutePlaceHolder other = (RoutePlaceHolder)obj;

        return (StringUtils.equals(this.getName(), other.getName())
            && StringUtils.equals(this._default, other._default)
            && this.restriction.equals(other.restriction));
    }

    @Override
    public int hashCode() {
        return (this.getName().hashCode() << 4) | this.getPattern().hashCode();
    }

}
