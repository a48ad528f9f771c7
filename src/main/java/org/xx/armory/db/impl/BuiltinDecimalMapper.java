package org.xx.armory.db.impl;

import java.math.BigDecimal;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Mapper from a decimal column(the given row should only has one column and
 * no rows) to BigDecimal.
 */
public final class BuiltinDecimalMapper implements Mapper<BigDecimal> {
    /**
     * Reads column 0 only; any further columns in the row are ignored.
     */
    @Override
    public BigDecimal execute(final DbRow row) {
        Validators.notNull(row, "row");
        return row.getDecimal(0);
    }
}
