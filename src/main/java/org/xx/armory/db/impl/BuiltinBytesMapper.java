package org.xx.armory.db.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/** Mapper from a BINARY column(the given row should only has one column and no rows) to byte[]. */
public final class BuiltinBytesMapper implements Mapper<byte[]> {
    /**
     * Reads column 0 only; any further columns in the row are ignored.
     */
    @Override
    public byte[] execute(final DbRow row) {
        Validators.notNull(row, "row");
        return row.getBinary(0);
    }
}
