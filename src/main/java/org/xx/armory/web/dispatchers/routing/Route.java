package org.xx.armory.web.dispatchers.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xx.armory.commons.Validators;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * Defines pattern based route item.
 * <p>
 * Placeholders in the pattern are written as <code>${name}</code>.
 */
public final class Route extends ParsedObject {
    /** Placeholder symbol pattern. */
    private static final Pattern PLACE_HOLDER = Pattern.compile(
        "(?<![\\$\\{\\}]) # Leading chars.\n" + // (?<![\$\{\}])
        "\\$\\{([a-z0-9_-]+)\\} # Placeholder name.\n" + // \$\{([a-z0-9_-]+)\}
        "(?![\\$\\{\\}]) # Tailing chars.\n" + // (?![\$\{\}])
        "", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.COMMENTS);

    /**
     * Constructs a basic route definition instance.
     * @param name
     *     The route item name.
     * @param pattern
     *     The URL path pattern.
     * @param moduleClassName
     *     The module class name.
     * @param moduleMethodName
     *     The method name.
     * @param httpMethod
     *     The HTTP method.
     * @param permissions
     *     The permissions for this route item.
     */
    public Route(LineInfo lineInfo, String name, String pattern,
        String moduleClassName, String moduleMethodName, HttpMethod httpMethod,
        int[] permissions)
    {
        // Overloads forward with no defaults or restrictions and an empty template.
        this(lineInfo, name, pattern, moduleClassName, moduleMethodName, httpMethod, permissions, null, null, "");
    }

    /**
     * Constructs an advanced route definition instance.
     * @param name
     *     The route item name.
     * @param pattern
     *     The URL path pattern.
     * @param moduleClassName
     *     The module class name.
     * @param moduleMethodName
     *     The method name.
     * @param httpMethod
     *     The HTTP method.
     * @param permissions
     *     The permissions for this route item.
     * @param defaults
     *     Default (optional) values for place holders.
     * @param restrictions
     *     Restrictions (regular expression) for place holders.
     */
    public Route(LineInfo lineInfo, String name, String pattern,
        String moduleClassName, String moduleMethodName, HttpMethod httpMethod,
        int[] permissions, RouteData defaults, RouteData restrictions)
    {
        this(lineInfo, name, pattern, moduleClassName, moduleMethodName, httpMethod, permissions, defaults, restrictions, "");
    }

    /**
     * Constructs an advanced route definition instance.
     * @param name
     *     The route item name.
     * @param pattern
     *     The URL path pattern.
     * @param moduleClassName
     *     The module class name.
     * @param moduleMethodName
     *     The method name.
     * @param httpMethod
     *     The HTTP method.
     * @param permissions
     *     The permissions for this route item.
     * @param defaults
     *     Default (optional) values for place holders.
     * @param restrictions
     *     Restrictions (regular expression) for place holders.
     * @param template
     *     The template string.
     */
    public Route(LineInfo lineInfo, String name, String pattern,
        String moduleClassName, String moduleMethodName, HttpMethod httpMethod,
        int[] permissions, RouteData defaults, RouteData restrictions, String template)
    {
        // Pattern must start with "/" and not end with it; otherwise IllegalArgumentException. For
        // example "/a/${id}" splits into text "/a/" and placeholder "id".
        super(lineInfo);

        // Save some values.
        this.name = Validators.checkString(name);
        this.pattern = Validators.checkString(pattern, "pattern");
        this.moduleClassName = Validators.checkString(moduleClassName, "moduleClassName");
        String givenMethodName = Validators.checkString(moduleMethodName);
        this.httpMethod = httpMethod;
        this.tokens = new ArrayList<RouteToken>();
        this.template = Validators.checkString(template);
        this.permissions = (permissions == null ? new int[0] : permissions);

        // Path must starts with a delimiter char: /
        // and path must NOT ends with a delimiter char: /
        if (this.pattern.startsWith("/") && !this.pattern.endsWith("/")) {
            // Generates HTTP method/action function name.
            if (givenMethodName.isEmpty()) {
                // Only used when no method name was given; GET, POST, PUT and DELETE map to doGet,
                // doPost, doPut and doDelete.
                switch (this.httpMethod) {
                    case GET:
                        this.moduleMethodName = "doGet";
                        break;
                    case POST:
                        this.moduleMethodName = "doPost";
                        break;
                    case PUT:
                        this.moduleMethodName = "doPut";
                        break;
                    case DELETE:
                        this.moduleMethodName = "doDelete";
                        break;
                    default:
                        // Validate HTTP method name.
                        Validators.invalidate(httpMethod, "httpMethod");
                        this.moduleMethodName = "";
                        break;
                }
            }
            else {
                this.moduleMethodName = givenMethodName;
            }

            // Default values of place holders.
            RouteData cdefaults = (defaults == null ? (new RouteData(null)) : defaults);
            RouteData crestrictions = (restrictions == null) ? (new RouteData(null)) : restrictions;

            // Analyzing the pattern.
            Matcher mo = PLACE_HOLDER.matcher(pattern);
            int pos = 0;
            // Text between placeholders becomes text tokens, so adjacent placeholders produce an
            // empty text token between them.
            while (mo.find()) {
                // Static string.
                tokens.add(new RouteText(pattern.substring(pos, mo.start())));

                // Placeholder.
                String tname = mo.group(1);
                tokens.add(new RoutePlaceHolder(tname,
                    cdefaults.get(tname, null), crestrictions.get(tname, null)));

                // Move to next position.
                pos = mo.end(0);
            }

            // Tailing string.
            if (pos != pattern.length()) {
                // Skipped when the pattern ends with a placeholder, so no empty trailing text
                // token is added.
                tokens.add(new RouteText(pattern.substring(pos)));
            }
        }
        else {
            // The pattern is invalid.
            throw new IllegalArgumentException("pattern");
        }
    }

    /**
     * Gets the route name.
     * @return
     *     The route name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the pattern of this rule.
     * @return
     *     The pattern of this rule.
     */
    public String getPattern() {
        return pattern;
    }
    /**
     * Gets the module class name.
     * @return
     *     The module class name.
     */
    public String getModuleClassName() {
        return moduleClassName;
    }

    /**
     * Gets the method name.
     * @return
     *     The method name.
     */
    public String getModuleMethodName() {
        return moduleMethodName;
    }

    /**
     * Gets the HTTP method code.
     * @return
     *     The HTTP method code.
     */
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Gets the template string.
     * @return
     *     The template string.
     */
    public final String getTemplate() {
        return this.template;
    }

    /**
     * Gets the permissions.
     * @return
     *     The permissions.
     */
    public final int[] getPermissions() {
        return this.permissions;
    }

    /**
     * Matches HTTP method and request path to the route rule.<br>
     * Not verbose.
     * @param url
     *     The requested URL path.
     * @param httpMethod
     *     The HTTP method.
     * @return
     *     Data gathered from the URL path. Null if not matched.
     */
    public RouteData match(String url, HttpMethod httpMethod) {
        return match(url, httpMethod, false);
    }

    /**
     * Matches HTTP method and request path to the route rule.
     * @param url
     *     The requested URL path.
     * @param httpMethod
     *     The HTTP method.
     * @param verbose
     *     Print verbose messages.
     * @return
     *     Data gathered from the URL path. Null if not matched.
     */
    public RouteData match(String url, HttpMethod httpMethod, boolean verbose) {
        // Check parameters.
        Validators.notBlank(url, "url");
        // Same shape rule as patterns: a leading slash and no trailing slash.
        if (!(url.startsWith("/") && !url.endsWith("/"))) {
            // The url is invalid.
            Validators.invalidate(url, "url");
            return null;
        }

        // Matches HTTP method.
        if (httpMethod != this.getHttpMethod()) {
            return null;
        }

        // Loop to check every tokens.
        int pos = 0;
        int i = 0;
        RouteData data = new RouteData(this);
        for (RouteToken token : tokens) {
            assert (token != null);
            ++i;

            // The URL is exhausted but tokens remain: a placeholder with a default takes that
            // value, a lone "/" text is skipped, and anything else rejects the match.
            if (pos == url.length()) {
                if (RouteTokenType.PLACEHOLDER.equals(token.getTokenType())) {
                    RoutePlaceHolder placeHolder = (RoutePlaceHolder)token;

                    if (placeHolder.getDefault() == null) {
                        if (verbose) {
                            System.err.println(String.format(
                                "Mismatched: [%d] %s expected more chars.", i, token));
                        }

                        // We should say "No!" to it.
                        return null;
                    }
                    else {
                        // The URL ended before this place holder, so it takes its default value.
                        if (verbose) {
                            System.out.println(String.format(
                                "Use default value: [%d] %s <=== %s .", i, token, placeHolder.getDefault()));
                        }

                        data.put(token.getName(), placeHolder.getDefault());
                        continue;
                    }
                }

                if (RouteTokenType.TEXT.equals(token.getTokenType())) {
                    RouteText text = (RouteText)token;

                    if ("/".equals(text.getContent())) {
                        if (verbose) {
                            System.out.println(String.format(
                                "Ignore tailing slash: [%d] %s .", i, token));
                        }
                        continue;
                    }
                }

                if (verbose) {
                    System.err.println(String.format(
                        "Mismatched: [%d] %s expected more chars.", i, token));
                }

                // We should say "No!" to it.
                return null;
            }

            // Match the token at the current position.
            String text = token.match(url, pos);
            if (text == null) {
                if (verbose) {
                    System.err.println(String.format(
                        "Mismatched: [%d] %s actual is \"%s\".", i, token, url.substring(pos)));
                }

                // We should say "No!" to it.
                return null;
            }
            else {
                if (verbose) {
                    System.out.println(String.format(
                        "[%d] %s <=== %s", i, token, text));
                }
            }

            // Only placeholder text is recorded; text tokens just advance the position.
            if (token.getTokenType() == RouteTokenType.PLACEHOLDER) {
                data.put(token.getName(), text);
            }
            pos += text.length();
        }

        // Something tailing ?
        if (pos != url.length()) {
            if (verbose) {
                System.err.println(String.format(
                    "Mismatched: unexpected tailing chars \"%s\".", url.substring(pos)));
            }

            return null;
        }

        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("\"%s\" [%6s] %s.%s", name, httpMethod, moduleClassName, moduleMethodName));

        int i = 0;
        for (RouteToken token : tokens) {
            sb.append("\n");
            sb.append(String.format("[%-2d] %s", (++i), token));
        }

        return sb.toString();
    }

    private final String name;
    private final String pattern;
    private final String moduleClassName;
    private final String moduleMethodName;
    private final HttpMethod httpMethod;
    private final Collection<RouteToken> tokens;

    private final String template;
    private final int[] permissions;

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity is method plus pattern only; routes differing just in name or module are equal,
        // which the route table uses to reject duplicates.
        result = prime * result + ((httpMethod == null) ? 0 : httpMethod.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Route other = (Route) obj;
        if (httpMethod != other.httpMethod) {
            return false;
        }
        if (pattern == null) {
            if (other.pattern != null) {
                return false;
            }
        } else if (!pattern.equals(other.pattern)) {
            return false;
        }
        return true;
    }
}
