/*
 * Renders the page body tag and, when the tag closes, writes the client-side startup code: script
 * includes, a shared page object, an angular module with one controller per data source, and
 * ng-template scripts. doStartTag puts fresh collections into page scope under the PageContextKeys
 * names. Tags nested between the start and end tags add page scripts, data source scripts and
 * templates to those collections. doEndTag reads the collections back without null checks and
 * writes them after the body content. HtmlScript expects the script array to exist already, so it
 * must be nested inside this tag.
 */
package org.xx.armory.web.tags;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xx.armory.commons.NameObjectBag;
import org.xx.armory.web.Paths;

public class HtmlBody extends HtmlContainer {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_MODULE = "default";
    /**
     * Each name becomes a script src of the form /web/<name>.res, for example "js1" gives
     * "/web/js1.res". doEndTag makes that path relative to the current page and writes the names
     * in array order.
     */
    private static final String[] EMBEDDED_SCRIPTS = { "js1", "js2", "js3" };
    /**
     * Name of the angular module used in both the module definition and the bootstrap call.
     */
    private String module = DEFAULT_MODULE;

    public final String getModule() {
        return this.module;
    }

    public void setModule(final String value) {
        // A null value falls back to "default". Other values are trimmed, so an all-space value
        // becomes an empty module name.
        this.module = value == null ? DEFAULT_MODULE : value.trim();
    }

    @Override
    public int doStartTag() throws JspException {
        /*
         * Set page context.
         */
        this.pageContext.setAttribute(PageContextKeys.MODULE_NAME, this.getModule());
        // A new array is created for each page. Nested HtmlScript tags append to it, and doEndTag
        // wraps each entry in its own function.
        this.pageContext.setAttribute(PageContextKeys.PAGE_SCRIPTS, new ScriptArray());
        // Keyed by the data source names as written; "" is the default data source.
        this.pageContext.setAttribute(PageContextKeys.DATASOURCE_SCRIPTS, new LinkedHashMap<String, Object>());
        // Read back at the end tag, where each entry becomes a text/ng-template script whose id is
        // the entry name.
        this.pageContext.setAttribute(PageContextKeys.TEMPLATE_SCRIPTS, new NameObjectBag());

        this.pageContext.getRequest().getParameter("");

        // The parent adds ng-controller only when a datasource is set, and it always includes the
        // body.
        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        /*
         * Write embedded scripts.
         */
        for(final String scriptSrc : EMBEDDED_SCRIPTS) {
            final String src = "/web/" + scriptSrc + ".res";

            this.getRenderer().setAttribute("type", "text/javascript");
            this.getRenderer().setAttribute("charset", "UTF-8");
            this.getRenderer().setAttribute("src", TagUtils.evalRelUrl(this.pageContext, src));
            this.getRenderer().startTag("script", false);
            this.getRenderer().endTag();
            this.getRenderer().newline();
        }

        /*
         * Create page object as a javascript object which will contain all
         * information about the page that need for present to client
         * site.
         */
        this.getRenderer().setAttribute("type", "text/javascript");
        // This second script defines __pageObject__ on the global object, holding a reference to
        // the global Sys. Later snippets receive that object as their page argument.
        this.getRenderer().startTag("script");
        this.getRenderer().newline();
        this.getRenderer().writeRaw("(function(root) {\n");
        this.getRenderer().writeRaw("\"use strict\";\n");
        this.getRenderer().writeRaw("root.__pageObject__ = { Sys: root.Sys };\n");
        this.getRenderer().writeRaw("})(this);\n");

        // Both URLs are made relative to the request path, or to the original request path for
        // included pages. This lets the client resolve the root and the themed images folder from
        // the page's own location.
        final String relRootUrl = TagUtils.evalRelUrl(this.pageContext, Paths.WEB_ROOT);
        final String relImagesUrl = TagUtils.evalRelThemeUrl(this.pageContext, Paths.IMAGES);
        final ScriptArray pscripts = (ScriptArray) this.pageContext.getAttribute(PageContextKeys.PAGE_SCRIPTS);
        this.getRenderer().writeRaw("(function(page) {\n");
        this.getRenderer().writeRaw("\"use strict\";\n");
        this.getRenderer().writeRaw("page.Sys.setRootUrl('" + relRootUrl + "');\n");
        this.getRenderer().writeRaw("page.Sys.setImageUrl('" + relImagesUrl + "');\n");
        this.getRenderer().writeRaw("})(window.__pageObject__);\n");
        // Each collected snippet runs in its own strict-mode function with a local Sys alias, so
        // variables declared in one snippet stay out of the others. Snippets are written in
        // first-added order.
        for(final String pscript : pscripts) {
            this.getRenderer().writeRaw("(function(page) {\n");
            this.getRenderer().writeRaw("\"use strict\";\n");
            this.getRenderer().writeRaw("var Sys = page.Sys;\n");
            this.getRenderer().writeRaw(pscript);
            this.getRenderer().newline();
            this.getRenderer().writeRaw("})(window.__pageObject__);\n");
        }
        this.getRenderer().endTag();
        this.getRenderer().newline();

        /*
         * Generate angular module.
         */
        final String module = (String) this.pageContext.getAttribute(PageContextKeys.MODULE_NAME);
        @SuppressWarnings("unchecked")
        final Map<String, Object> datasources = (Map<String, Object>)
                this.pageContext.getAttribute(PageContextKeys.DATASOURCE_SCRIPTS);

        // Add default controller entry.
        if(!datasources.containsKey("")) {
            // Makes sure the default controller is always generated with an empty body. An empty
            // name maps to __PageCtrl__ in toNgControllerName.
            datasources.put("", "");
        }

        this.getRenderer().setAttribute("type", "text/javascript");
        this.getRenderer().startTag("script");
        this.getRenderer().newline();
        this.getRenderer().writeRaw("\"use strict\";\n");
        this.getRenderer().writeRaw("// Define module \"" + module + "\"\n");
        this.getRenderer().writeRaw(
                "angular.module('" + module + "', [])");
        this.getRenderer().newline();
        this.getRenderer().writeRaw("  .directive('myTitle', Sys.Directives.myTitle)");
        this.getRenderer().newline();
        this.getRenderer().writeRaw("  .directive('myHref', Sys.Directives.myHref)");
        // Because of the default entry added above, the map is never empty here, so at least one
        // controller is always chained.
        if(!datasources.isEmpty()) {
            for(final Map.Entry<String, Object> entry : datasources.entrySet()) {
                // The key is escaped because it is spliced into JavaScript string literals. For
                // the default entry "" the event call becomes Sys.regEvents(__pageObject__, '_',
                // $scope, '__PageCtrl__').
                final String dsName = StringEscapeUtils.escapeEcmaScript(entry.getKey());
                final String ctrlName = TagUtils.toNgControllerName(dsName);

                this.getRenderer().newline();
                this.getRenderer().writeRaw("  // Initialize data source " + dsName + "\n");
                this.getRenderer().writeRaw(
                        "  .controller('" + ctrlName + "', ['$scope', '$log', function($scope, $log) {\n");
                // The stored value is written verbatim as the controller body, ahead of the event
                // registration.
                this.getRenderer().writeRaw("    " + entry.getValue());
                this.getRenderer().writeRaw("    // Register all event handlers\n");
                this.getRenderer().writeRaw(
                        String.format("    Sys.regEvents(__pageObject__, '%s_', $scope, '%s'); ", dsName, ctrlName));
                this.getRenderer().writeRaw("}])");
            }
        }
        // Ends the chained angular.module expression whatever number of controllers were added.
        this.getRenderer().writeRaw(";\n");
        this.getRenderer().newline();
        this.getRenderer().writeRaw("// Start up angular application\n");
        // Starts angular manually on the first body element with the module defined above, so both
        // places must use the same module name.
        this.getRenderer().writeRaw("angular.bootstrap(document.getElementsByTagName('body')[0], ['" + module + "']);\n");
        this.getRenderer().endTag();
        this.getRenderer().newline();

        /*
         * Write all templates to the document.
         */
        final NameObjectBag templates = (NameObjectBag)
                this.pageContext.getAttribute(PageContextKeys.TEMPLATE_SCRIPTS);

        for(final Map.Entry<String, Object> entry : templates.entrySet()) {
            this.getRenderer().comment("Template " + entry.getKey() + " goes here");
            this.getRenderer().setAttribute("type", "text/ng-template");
            this.getRenderer().setAttribute("id", entry.getKey());
            this.getRenderer().startTag("script");
            this.getRenderer().newline();
            // The template text is written raw, so it must already be valid markup.
            this.getRenderer().writeRaw(entry.getValue());
            this.getRenderer().endTag();
            this.getRenderer().newline();
        }
        // Runs last, after all generated output has been written.
        return super.doEndTag();
    }

    @Override
    protected String getTagName() {
        return "body";
    }
}
