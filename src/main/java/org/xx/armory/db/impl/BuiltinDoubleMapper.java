package org.xx.armory.db.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Mapper from a double column(the given row should only has one column and
 * no rows) to double.
 */
public final class BuiltinDoubleMapper implements Mapper<Double> {
    /**
     * Reads column 0 only; any further columns in the row are ignored.
     */
    @Override
    public Double execute(final DbRow row) {
        Validators.notNull(row, "row");
        return row.getDouble(0);
    }
}
