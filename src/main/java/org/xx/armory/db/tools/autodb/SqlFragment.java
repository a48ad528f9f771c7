package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * A named piece of SQL text that statements insert by reference.<br/>
 * All instances of this class is immutable.
 */
public final class SqlFragment extends ParsedObject {
    private final String name;
    private final String value;


    public SqlFragment(final LineInfo lineInfo, final String name, final String value) {
        super(lineInfo);
        if (name == null) {
            throw new NullPointerException("name");
        }

        this.name = name.trim();
        // Unlike the name, the value is not trimmed. Only null becomes empty, so surrounding
        // whitespace survives.
        this.value = value == null ? "" : value;
    }


    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }
}
