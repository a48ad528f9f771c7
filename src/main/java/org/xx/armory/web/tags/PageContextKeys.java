/*
 * Names of the page-scope attributes that the body tag creates and nested tags share: module name,
 * page scripts, data source scripts and templates.
 */
package org.xx.armory.web.tags;

public interface PageContextKeys {

    String MODULE_NAME = "__module_name__";

    String PAGE_SCRIPTS = "__page_scripts__";

    String DATASOURCE_SCRIPTS = "__datasource_scripts__";

    String TEMPLATE_SCRIPTS = "__template_scripts__";
}
