/*
 * Maps one result row to a DictItem, reading key, value and parent key from columns 0, 1 and 2 in
 * that order.
 */
package org.xx.armory.data.impl;

import org.xx.armory.data.DictItem;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

public class DictItemMapper implements Mapper<DictItem> {

    @Override
    public DictItem execute(final DbRow dbRow) {
        return new DictItem(dbRow.getString(0), dbRow.getString(1), dbRow.getString(2));
    }

}
