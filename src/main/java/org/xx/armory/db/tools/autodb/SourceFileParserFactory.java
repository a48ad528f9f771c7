/*
 * Chooses the source parser for a source file type; UNKNOWN and XML both get an
 * XMLSourceFileParser bound to the given log context.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.SourceFileParser;

/**
 * Generates {@link SourceFileParser}.
 */
public abstract class SourceFileParserFactory {
    public static SourceFileParser<DbModule> newParser(final SourceFileType sType, final LogContext logContext) {
        Validators.notNull(sType, "sType");

        switch (sType) {
            case UNKNOWN:
            case XML:
                return new XMLSourceFileParser(logContext);
            // Reached only by constants other than the two handled above; the value goes to
            // Validators.invalidate, and null is returned only if that call returns.
            default:
                Validators.invalidate(sType, "sType");
                return null;
        }
    }
}
