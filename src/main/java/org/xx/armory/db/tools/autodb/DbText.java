/*
 * Base for the text parts of a statement, holding the parsed source position and a zero-based
 * index; DbDynamicText bases its equality on this index.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

public abstract class DbText extends ParsedObject {
    private int index;


    protected DbText(final LineInfo lineInfo, final int index) {
        super(lineInfo);
        // A negative index is rejected by Validators.
        Validators.greaterThanOrEqual(index, "index", 0);
        this.index = index;
    }


    public final int getIndex() {
        return index;
    }
}
