package org.xx.armory.db.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Mapper from a boolean column(the given row should only has one column and no
 * rows) to BOOLEAN.
 */
public final class BuiltinBooleanMapper implements Mapper<Boolean> {
    /**
     * Reads column 0 only; any further columns in the row are ignored.
     */
    @Override
    public Boolean execute(final DbRow row) {
        Validators.notNull(row, "row");
        return row.getBoolean(0);
    }
}
