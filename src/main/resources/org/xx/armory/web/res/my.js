/*
 * Page support served as "js2" by org.xx.armory.web.res.EmbeddedRes. It defines the global Sys that the
 * scripts written by the tags HtmlBody, ADataSource and AScripts call.
 */
(function(root) {
    "use strict";

    var Sys = {
        rootUrl: "",
        imageUrl: ""
    };

    /** Root of the web pages, relative to the current page. */
    Sys.setRootUrl = function(url) {
        Sys.rootUrl = url;
    };

    /** Images folder of the current theme, relative to the current page. */
    Sys.setImageUrl = function(url) {
        Sys.imageUrl = url;
    };

    /** Directive factory: an attribute whose expression is kept in the element's attribute of the given name. */
    function attrDirective(dirName, attrName) {
        return function() {
            return {
                restrict: "A",
                link: function(scope, element, attrs) {
                    scope.$watch(attrs[dirName], function(value) {
                        element.attr(attrName, value === undefined || value === null ? "" : String(value));
                    });
                }
            };
        };
    }

    Sys.Directives = {
        /** my-title="expr": the title attribute follows the expression. */
        myTitle: attrDirective("myTitle", "title"),
        /** my-href="expr": the href attribute follows the expression. */
        myHref: attrDirective("myHref", "href")
    };

    /**
     * Puts each function of the page object whose name starts with prefix on the controller's scope, under the
     * name without the prefix; it runs with this = $scope. For example page.orders_save becomes $scope.save in
     * the controller of data source "orders".
     */
    Sys.regEvents = function(page, prefix, $scope, ctrlName) {
        var name;
        for (name in page) {
            if (name.length > prefix.length && name.indexOf(prefix) === 0 && typeof page[name] === "function") {
                $scope[name.substring(prefix.length)] = (function(fn) {
                    return function() {
                        return fn.apply($scope, arguments);
                    };
                })(page[name]);
            }
        }
    };

    root.Sys = Sys;
})(this);
