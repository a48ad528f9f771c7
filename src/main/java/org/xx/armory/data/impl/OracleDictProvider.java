/*
 * Stores and reads dictionary entries in the MY_DICT table, opening one session from the inherited
 * session factory in each method. Every method builds named parameters, runs one SQL statement and
 * closes its session in a finally block. The writes, put and delete, use a normal session and
 * commit; get, getAll and getLastWriteTime use read-only sessions. put, get and delete all
 * lower-case and trim the key, so they agree on its stored form. get and getAll return only rows
 * with ENABLED = 1, while getLastWriteTime looks at every row of the category.
 */
package org.xx.armory.data.impl;

import java.util.Date;

import org.xx.armory.commons.MiscUtils;
import org.xx.armory.data.DictItem;
import org.xx.armory.data.DictProvider;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.services.AbstractService;

/**
 * Entries in MY_DICT are grouped by category id. Delete clears ENABLED and stamps the write time,
 * so removed rows stay in the table and still count toward the last write time.
 */
public class OracleDictProvider extends AbstractService implements DictProvider {

    @Override
    public final void put(final int categoryId, final DictItem item) {
        // Each new row is written with ENABLED = 1 and the current time; the tests show that
        // putting a key the category already holds ends in DbException instead of replacing the
        // row.
        final String sql = "INSERT INTO MY_DICT (\"CATEGORY_ID\", \"KEY\", \"VALUE\",\n"
                + "\"ENABLED\", PARENT_KEY, LAST_WRITE_TIME)\n"
                + "VALUES(#category_id#, #key#, #value#, 1, #parent_key#, #last_write_time#)";
        Parameter paramCategoryId = getSessionFactory()
                .newParameter("category_id", ParameterType.INTEGER, categoryId).build();
        // Keys are stored lower-cased, matching the lookups in get and delete.
        Parameter paramKey = getSessionFactory()
                .newParameter("key", ParameterType.STRING, item.getKey().toLowerCase().trim()).setSize(MAX_KEY_SIZE).build();
        Parameter paramValue = getSessionFactory()
                .newParameter("value", ParameterType.STRING, item.getValue()).setSize(MAX_VALUE_SIZE).build();
        Parameter paramParentKey = getSessionFactory()
                .newParameter("parent_key", ParameterType.STRING, item.getParentKey()).setSize(MAX_KEY_SIZE).build();
        Parameter paramLastWriteTime = getSessionFactory()
                .newParameter("last_write_time", ParameterType.DATETIME, new Date()).build();
        // The session is opened only after all parameters are built, so a null key in the item
        // throws NullPointerException before any session exists.
        Session session = getSessionFactory().newSession();
        try {
            session.update(sql, paramCategoryId, paramKey, paramValue, paramParentKey, paramLastWriteTime);
            // If update throws, commit is skipped, but the finally block still closes the session.
            session.commit();
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    @Override
    public final DictItem get(final int categoryId, final String key) {
        // The columns are selected in the order DictItemMapper reads them: key, value, parent key.
        final String sql = "SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n" + "WHERE CATEGORY_ID = #category_id#\n"
                + "  AND \"ENABLED\" = 1\n" + "AND \"KEY\" = #key#";
        Session session = getSessionFactory().newReadonlySession();
        Parameter paramCategoryId = getSessionFactory()
                .newParameter("category_id", ParameterType.INTEGER, categoryId).build();
        // A null key is looked up as the empty string instead of throwing.
        Parameter paramKey = getSessionFactory()
                .newParameter("key", ParameterType.STRING, key == null ? "" : key.toLowerCase().trim()).setSize(MAX_KEY_SIZE).build();
        try {
            // The tests show that a key that is absent or disabled gives null here.
            return session.queryRow(sql, new DictItemMapper(), paramCategoryId, paramKey);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    @Override
    public final DictItem[] getAll(final int categoryId) {
        // ORDER BY KEY makes getAll return entries sorted by key, for example 01, 02, 03, 05 in
        // category 1.
        final String sql = "SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n" + "WHERE CATEGORY_ID = #category_id#\n"
                + "  AND \"ENABLED\" = 1\n"
                + "ORDER BY \"KEY\"";
        Session session = getSessionFactory().newReadonlySession();
        Parameter paramCategoryId = getSessionFactory()
                .newParameter("category_id", ParameterType.INTEGER, categoryId).build();
        try {
            // The typed array argument makes toArray return DictItem[] rather than Object[].
            return session.query(sql, new DictItemMapper(), paramCategoryId).toArray(new DictItem[0]);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    @Override
    public final void delete(final int categoryId, final String key) {
        // This is a soft delete: the row is kept with ENABLED set to 0, and LAST_WRITE_TIME is
        // set to now, so getLastWriteTime tells a loaded copy of the dictionary to reload.
        final String sql = "UPDATE MY_DICT SET \"ENABLED\" = 0, LAST_WRITE_TIME = #last_write_time#\n"
                + "WHERE CATEGORY_ID = #category_id#\n" + "AND \"KEY\" = #key#";
        Session session = getSessionFactory().newSession();
        Parameter paramCategoryId = getSessionFactory()
                .newParameter("category_id", ParameterType.INTEGER, categoryId).build();
        Parameter paramKey = getSessionFactory()
                .newParameter("key", ParameterType.STRING, key == null ? "" : key.toLowerCase().trim()).setSize(MAX_KEY_SIZE)
                .build();
        Parameter paramLastWriteTime = getSessionFactory()
                .newParameter("last_write_time", ParameterType.DATETIME, new Date()).build();
        try {
            // The number of rows updated is not checked, so an unknown key still commits and
            // returns normally.
            session.update(sql, paramCategoryId, paramKey, paramLastWriteTime);
            session.commit();
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    @Override
    public final Date getLastWriteTime(final int categoryId) {
        // There is no ENABLED filter, so rows removed by delete still raise the maximum; a
        // category with no rows makes MAX yield SQL NULL.
        final String sql = "SELECT MAX(LAST_WRITE_TIME) FROM MY_DICT\n"
                + "WHERE CATEGORY_ID = #category_id#\n";
        Session session = getSessionFactory().newReadonlySession();
        Parameter paramCategoryId = getSessionFactory()
                .newParameter("category_id", ParameterType.INTEGER, categoryId).build();
        try {
            return session.queryScalar(Date.class, sql, paramCategoryId);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }
}
