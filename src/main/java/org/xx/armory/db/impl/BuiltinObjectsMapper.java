package org.xx.armory.db.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Mapper from a row to Object[], the row can have multiple columns.
 */
public final class BuiltinObjectsMapper implements Mapper<Object[]> {
    /**
     * Copies every column in order, so a row of three columns gives an array of length three; an
     * empty row gives an empty array.
     */
    @Override
    public Object[] execute(final DbRow row) {
        Validators.notNull(row, "row");
        Object[] ret = new Object[row.length()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = row.getObject(i);
        }
        return ret;
    }
}
