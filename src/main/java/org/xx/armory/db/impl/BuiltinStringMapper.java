package org.xx.armory.db.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Mapper from a string column(the given row should only has one column and no rows) to its representation.
 */
public final class BuiltinStringMapper implements Mapper<String> {
    /**
     * Reads column 0 only; any further columns in the row are ignored.
     */
    @Override
    public String execute(final DbRow row) {
        Validators.notNull(row, "row");
        return row.getString(0);
    }
}
