package org.xx.armory.db.impl;

import java.util.Date;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Mapper from a datetime column(the given row should only has one column and
 * no rows) to Date.
 */
public final class BuiltinDateMapper implements Mapper<Date> {
    /**
     * Reads column 0 only; any further columns in the row are ignored.
     */
    @Override
    public Date execute(final DbRow row) {
        Validators.notNull(row, "row");
        return row.getDateTime(0);
    }
}
