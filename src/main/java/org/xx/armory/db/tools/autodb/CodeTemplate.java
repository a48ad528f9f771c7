/*
 * Turns a package name and parsed modules into output bytes; implementations may throw any
 * exception.
 */
package org.xx.armory.db.tools.autodb;

public interface CodeTemplate {
    byte[] render(String packageName, Iterable<DbModule> modules) throws Exception;
}
