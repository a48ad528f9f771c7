package org.xx.armory.db.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Mapper from an integer column(the given row should only has one column and
 * no rows) to long.
 */
public final class BuiltinLongMapper implements Mapper<Long> {
    /**
     * Reads column 0 only; any further columns in the row are ignored.
     */
    @Override
    public Long execute(final DbRow row) {
        Validators.notNull(row, "row");
        return row.getLong(0);
    }
}
