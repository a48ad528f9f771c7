/*
 * Source file formats; the parser factory treats UNKNOWN the same as XML.
 */
package org.xx.armory.db.tools.autodb;

public enum SourceFileType {
    UNKNOWN, XML,
}
