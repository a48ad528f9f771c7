/*
 * Unchecked error raised during code generation, optionally suffixed with the source position it
 * refers to.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;

public final class CodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CodeException(final String msg) {
        super(msg);
    }


    /**
     * For example, "bad" at a.xml row 3, column 5 becomes "bad at a.xml(3:5).".
     */
    public CodeException(final String msg, final LineInfo lineInfo) {
        super(msg + String.format(" at %s(%d:%d).", lineInfo.getPath(), lineInfo.getRowNumber(),
                lineInfo.getColNumber()));
    }
}
