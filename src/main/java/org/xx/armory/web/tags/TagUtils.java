package org.xx.armory.web.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.PathUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.web.Paths;
import org.xx.armory.web.RequestKeys;
import org.xx.armory.web.ServletKeys;

/**
 * Utility class for tag handler.
 */
public abstract class TagUtils {

    /**
     * Ordered, duplicate-free list of ids, created lazily per page.
     */
    private static class IdArray implements Iterable<String> {

        private List<String> data = new ArrayList<>();

        public void add(final String id) {
            Validators.notBlank(id, "id");

            if(!this.data.contains(id)) {
                this.data.add(id);
            }
        }

        @Override
        public Iterator<String> iterator() {
            return this.data.iterator();
        }
    }

    /**
     * Stores all ids defined in current page which is a collection of
     * all ids.
     */
    public static final String ALL_ID_KEY = "__all_id__";
    /**
     * Default controller name used for global page scripts.
     */
    public static final String DEFAULT_CONTROLLER = "__PageCtrl__";
    /**
     * Postfix for angular controller name. "Ctrl" is short for
     * "Controller".
     */
    public static final String CONTROLLER_SUFFIX = "Ctrl";

    /**
     * If attribute's value starts with this character then it will
     * evaluated as angular expression, otherwise it will be treated as
     * normal value.
     */
    public static final char DYNAMIC_VALUE_PREFIX = ':';

    /**
     * Get current theme of page by specify page context.
     *
     * @param context
     *         The context to get theme.
     * @return Path for current theme.
     */
    public static String getTheme(final PageContext context) {
        // The theme comes from an application-wide attribute and falls back to "default" when it
        // is unset.
        return Objects.toString(context.getServletContext().getAttribute(ServletKeys.THEME), "default");
    }

    /**
     * return themed resource url.
     *
     * @param context
     *         Page context.
     * @param paths
     *         Resource URL.
     * @return themed resource url.
     */
    public static String evalThemeUrl(final PageContext context, final String... paths) {
        Validators.notNull(context, "context");

        // For example, theme "blue" with "images" and "a.png" becomes
        // /web/themes/blue/images/a.png.
        return PathUtils.join(Paths.THEMES_ROOT + "/" + getTheme(context), paths);
    }

    /**
     * return the themed resource url relative to the current page url.
     *
     * @param context
     *         Page context.
     * @param path
     *         Relative path to append to theme path.
     * @return themed resource url.
     */
    public static String evalRelThemeUrl(final PageContext context, final String... path) {
        Validators.notNull(context, "context");

        // The result is made relative to the request path, so links still work when the
        // application is mounted under another context path.
        return PathUtils.relative(getPathInfo(context), evalThemeUrl(context, path));
    }

    /**
     * Get resource path of relative the current page url.
     *
     * @param context
     *         Page context.
     * @param first
     *         First resource segment.
     * @param more
     *         More resource segments.
     * @return Relative path.
     */
    public static String evalRelUrl(final PageContext context, final String first, final String... more) {
        Validators.notNull(context, "context");

        return PathUtils.relative(getPathInfo(context), PathUtils.join(first, more));
    }

    /**
     * get path info object.
     *
     * @param context
     *         Page context.
     * @return path info.
     */
    public static String getPathInfo(final PageContext context) {
        /*
         * Get original request URI (if jsp page be included from other page). Otherwise the
         * attribute will be always refers to current page URI.
         */
        final HttpServletRequest request = (HttpServletRequest) context.getRequest();
        // For an included page this original path is used, so relative URLs resolve against the
        // outer page rather than the included one.
        final String originReqPath = (String) request.getAttribute(RequestKeys.ORIGINAL_REQ_PATH);

        return originReqPath != null && !originReqPath.isEmpty() ? originReqPath : Paths.getPathInfo(request);
    }

    private static IdArray getAllId(final PageContext context) {
        Validators.notNull(context, "context");

        // The list is stored in page scope, so each page gets its own list.
        IdArray allId = (IdArray) context.getAttribute(TagUtils.ALL_ID_KEY);
        if(allId == null) {
            allId = new IdArray();

            context.setAttribute(TagUtils.ALL_ID_KEY, allId);
        }

        return allId;
    }

    /**
     * Add specific identification ({@code id}) to current page with
     * specific {@code context}. This method will open the collection
     * from the page context and add the identification to the
     * collection.
     *
     * @param context
     *         Page context.
     * @param id
     *         Identification to be added to the page.
     */
    public static void addId(final PageContext context, final String id) {
        // Blank ids are silently ignored here, whereas IdArray.add itself rejects them.
        if(!StringUtils.isBlank(id)) {
            TagUtils.getAllId(context).add(id);
        }
    }

    /**
     * Check whether specific value is an angular expression which
     * should be calculated dynamically.
     *
     * @param value
     *         Value to be checked.
     * @return Return true if the value starts with the dynamic value
     * prefix, otherwise false.
     */
    public static boolean isDynamicExpression(final String value) {
        if(value != null && !"".equals(value)) {
            // Only a leading ":" counts, for example ":x" is dynamic and "a:x" is not.
            return value.charAt(0) == DYNAMIC_VALUE_PREFIX;
        } else {
            return false;
        }
    }

    /**
     * Get clean dynamic expression by dropping the dynamic value prefix
     * if present.
     *
     * @param value
     *         Expression to be dropped.
     * @return Clean expression.
     */
    public static String getDynamicExpression(final String value) {
        if(value != null && !"".equals(value)) {
            // A value without the prefix is returned unchanged, and null becomes "".
            return value.charAt(0) == DYNAMIC_VALUE_PREFIX ? value.substring(1) : value;
        } else {
            return "";
        }
    }

    /**
     * Check whether specific tag handler's id should be null or empty,
     * if it does then an exception will be raised.
     *
     * @param tag
     *         To be tested and raised.
     * @throws JspException
     *         If the id is null or blank.
     */
    public static void checkIdNotNull(final TagSupport tag) throws JspException {
        Validators.notNull(tag, "tag");

        final String v = tag.getId();

        // Blank strings made only of whitespace also count as missing.
        if(v == null || StringUtils.isBlank(v.toString())) {
            throw new JspException("Attribute \"id\" cannot be null or empty");
        }
    }

    /**
     * Check whether specific attribute of specific tag handler that
     * should be null or empty, if it does then an exception will be
     * raised.
     *
     * @param tag
     *         To be tested and raised.
     * @param attributeName
     *         Name of the attribute to be tested.
     * @throws JspException
     *         If the attribute is null or blank.
     */
    public static void checkAttributeNotNull(final TagSupport tag, final String attributeName) throws JspException {
        Validators.notNull(tag, "tag");

        final Object v = tag.getValue(Validators.checkString(attributeName, "attributeName"));

        if(v == null || StringUtils.isBlank(v.toString())) {
            throw new JspException("Attribute \"" + attributeName + "\" cannot be null or empty");
        }
    }

    /**
     * Get angular controller name which relative of the using of
     * specific {@code name}. The name depends on the specific {@code
     * name} and the result will added a specific postfix on the
     * argument {@code name}.
     *
     * @param name
     *         Specific name used for generate controller name, may be
     *         null or empty.
     * @return Controller name, never returns null.
     */
    public static String toNgControllerName(String name) {
        name = Validators.checkString(name);

        // Blank names map to __PageCtrl__, and for example "order list" becomes "OrderListCtrl" if
        // Converter.camel joins the words.
        return name.isEmpty() ? TagUtils.DEFAULT_CONTROLLER :
                StringUtils.capitalize(Converter.camel(name)) + TagUtils.CONTROLLER_SUFFIX;
    }
}
