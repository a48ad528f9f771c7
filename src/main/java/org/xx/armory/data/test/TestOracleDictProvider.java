/*
 * Runs OracleDictProvider and OracleDbUnitHelper against a local Oracle database, whose MY_DICT
 * table initDataSource fills from the my_dict.xml resource. Each provider test builds a provider,
 * passes it the fixture's session factory and checks the results against the seeded rows. Category
 * 1 holds keys 01 to 05, with 04 disabled, and category 2 holds a, b and c. testDelete and
 * testPut1 read MY_DICT back through dbUnitHelper rather than the provider, so they also see
 * disabled rows and raw column types. testOracleDbUnitHelper creates two tables of its own to
 * check how the helper inserts, clears, reads nulls and rejects dates it cannot parse.
 */
package org.xx.armory.data.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.data.DictItem;
import org.xx.armory.data.impl.OracleDictProvider;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Session;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.OracleDbUnitHelper;

public class TestOracleDictProvider extends DbContextTestFixture {

    /**
     * Set in initDataSource and used again by testDelete and testPut1 to query MY_DICT directly;
     * it stays null until initDataSource has run.
     */
    private DbUnitHelper dbUnitHelper;

    @Override
    protected DataSource initDataSource() throws Exception {
        // Connects to an Oracle instance on the local machine through the thin JDBC driver.
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("oracle.jdbc.driver.OracleDriver");
        dataSource.setUrl("jdbc:oracle:thin:@localhost:1521:orcl");
        dataSource.setUsername("test1");
        dataSource.setPassword("test1");

        dbUnitHelper = new OracleDbUnitHelper(dataSource);
        // The steps run in order: load the MY_DICT metadata, read rows from the my_dict.xml
        // resource next to this class, then write them with insertAll.
        dbUnitHelper.loadMetaData("MY_DICT");
        dbUnitHelper.readXml("MY_DICT", this.getClass().getResourceAsStream("my_dict.xml"));
        dbUnitHelper.insertAll(true);

        return dataSource;
    }

    @Test
    public void testGet() {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        // Seeded entries have no parent key, so every expected item carries null as its third
        // field.
        DictItem item1 = p.get(1, "02");
        assertEquals(new DictItem("02", "VALUE2", null), item1);

        // The key is trimmed, as put and delete trim it.
        assertEquals(item1, p.get(1, " 02 "));

        DictItem item2 = p.get(1, "03");
        assertEquals(new DictItem("03", "VALUE3", null), item2);

        DictItem item3 = p.get(1, "05");
        assertEquals(new DictItem("05", "VALUE5", null), item3);

        // Key 09 is not in the table at all, unlike 04, which exists but is disabled.
        DictItem item4 = p.get(1, "09");
        assertNull(item4);

        DictItem item5 = p.get(1, "04"); // Disabled
        assertNull(item5);

        // Category 2 uses its own keys, so lookups are separated by category id.
        DictItem item6 = p.get(2, "c");
        assertEquals(new DictItem("c", "Ans3", null), item6);

    }

    @Test
    public void testGetAll() {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        DictItem[] items1 = p.getAll(1);
        // Key 04 is left out because it is disabled, and the order comes from ORDER BY KEY.
        assertArrayEquals(new DictItem[] {
                new DictItem("01", "VALUE1", null), new DictItem("02", "VALUE2", null),
                new DictItem("03", "VALUE3", null), new DictItem("05", "VALUE5", null) }, items1);
    }

    @Test
    public void testDelete() throws Exception {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        // Delete only changes ENABLED and LAST_WRITE_TIME, so category 1 still holds all five
        // rows afterwards.
        Date before = new Date();
        p.delete(1, "02");
        // The write time moves on, so a loaded copy of the dictionary is reloaded.
        assertFalse(p.getLastWriteTime(1).before(before));

        // Oracle JDBC returns NUMBER columns as BigDecimal, which is why the expected rows use
        // BigDecimal.valueOf for the category and ENABLED values.
        List<Object[]> rows = dbUnitHelper.executeQueryList("SELECT CATEGORY_ID, \"KEY\", \"VALUE\", \"PARENT_KEY\", " +
                "\"ENABLED\", \"LAST_WRITE_TIME\" \n"
                + "FROM MY_DICT\n" + "WHERE CATEGORY_ID = ?", 1L);
        assertNotNull(rows);
        assertEquals(5, rows.size());
        // Row 01 is untouched and keeps its seeded write time.
        assertArrayEquals(new Object[] {
                BigDecimal.valueOf(1L), "01", "VALUE1", null, BigDecimal.valueOf(1),
                DateTimeUtils.createLocalDate(2014, 9, 23, 11, 2, 3).getTime() }, rows.get(0));

        // Row 02 now has ENABLED set to 0 and the time of the delete.
        assertArrayEquals(new Object[] {
                BigDecimal.valueOf(1L), "02", "VALUE2", null, BigDecimal.valueOf(0) }, Arrays.copyOf(rows.get(1), 5));
        // The exact time of the delete is unknown, so it is only checked against the time taken
        // before the call.
        assertFalse(((Date) rows.get(1)[5]).before(before));

        assertArrayEquals(new Object[] {
                BigDecimal.valueOf(1L), "03", "VALUE3", null, BigDecimal.valueOf(1),
                DateTimeUtils.createLocalDate(2014, 9, 23, 11, 4, 3).getTime() }, rows.get(2));

        // Row 04 was already disabled in the seeded data and keeps both ENABLED = 0 and its
        // original time.
        assertArrayEquals(new Object[] {
                BigDecimal.valueOf(1L), "04", "VALUE4", null, BigDecimal.valueOf(0),
                DateTimeUtils.createLocalDate(2014, 9, 23, 11, 5, 3).getTime() }, rows.get(3));

        assertArrayEquals(new Object[] {
                BigDecimal.valueOf(1L), "05", "VALUE5", null, BigDecimal.valueOf(1),
                DateTimeUtils.createLocalDate(2014, 9, 23, 11, 6, 3).getTime() }, rows.get(4));
    }

    @Test
    public void testOracleDbUnitHelper() throws Exception {
        final Session session = getSessionFactory().newSession();
        // DBU_CHILD references DBU_PARENT, so a child row can only be stored once its parent row
        // exists.
        session.update("CREATE TABLE DBU_PARENT (ID NUMBER(10) PRIMARY KEY)");
        session.update("CREATE TABLE DBU_CHILD (ID NUMBER(10) PRIMARY KEY, PARENT_ID NUMBER(10) REFERENCES DBU_PARENT (ID), CODE CHAR(3), CREATED TIMESTAMP)");
        session.commit();
        session.close();
        // A separate helper on the fixture's data source keeps these tables apart from the MY_DICT
        // rows held by dbUnitHelper.
        final DbUnitHelper helper = new OracleDbUnitHelper(getSessionFactory().getDataSource());
        helper.loadMetaData("DBU_PARENT");
        helper.loadMetaData("DBU_CHILD");
        helper.readXml("DBU_PARENT", new ByteArrayInputStream("<rows><row ID=\"1\"/></rows>".getBytes("UTF-8")));
        helper.readXml("DBU_CHILD", new ByteArrayInputStream("<rows><row ID=\"1\" PARENT_ID=\"1\"/></rows>".getBytes("UTF-8")));
        // The child row has PARENT_ID 1, so this insert only succeeds if the parent row is written
        // first.
        helper.insertAll(true);
        // clearAll deletes the child table first.
        helper.clearAll();
        // executeQuery gives null when the query returns no row.
        assertNull(helper.executeQuery("SELECT ID FROM DBU_PARENT"));
        // A NULL timestamp or BLOB gives null.
        assertArrayEquals(new Object[] {null, null}, helper.executeQuery("SELECT CAST(NULL AS TIMESTAMP), CAST(NULL AS BLOB) FROM DUAL"));
        // A CHAR(3) value keeps all its characters.
        helper.readXml("DBU_CHILD", new ByteArrayInputStream("<rows><row ID=\"1\" PARENT_ID=\"1\" CODE=\"ABC\"/></rows>".getBytes("UTF-8")));
        helper.insertAll(true);
        // The value comes back as the full three characters ABC.
        assertArrayEquals(new Object[] {"ABC"}, helper.executeQuery("SELECT CODE FROM DBU_CHILD"));
        // A date that does not match the pattern fails the insert instead of reusing the row before.
        helper.readXml("DBU_CHILD", new ByteArrayInputStream(("<rows><row ID=\"1\" PARENT_ID=\"1\" CREATED=\"2014-10-23\"/>"
                + "<row ID=\"2\" PARENT_ID=\"1\" CREATED=\"23/10/2014\"/></rows>").getBytes("UTF-8")));
        try {
            // The first row's date has the form 2014-10-23 and the second has 23/10/2014, and the
            // test expects SQLException.
            helper.insertAll(true);
            fail("insertAll stored a row whose date does not parse");
        } catch (final java.sql.SQLException expected) {
            // expected
        }
        // Both tables are emptied so the rows stored here do not reach later runs.
        helper.clearAll();
    }

    @Test
    public void testGetLastWriteTime() {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        Date r1 = p.getLastWriteTime(1);
        Date r2 = p.getLastWriteTime(2);
        Date r3 = p.getLastWriteTime(3);

        // Category 1 stores 11:02:03 for 01, 11:04:03 for 03, 11:05:03 for disabled 04 and
        // 11:06:03 for 05, so the maximum is 11:06:03 from row 05.
        assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 11, 6, 3).getTime(), r1);
        assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 11, 2, 3).getTime(), r2);
        // Category 3 holds only an older date, and that date comes back unchanged.
        assertEquals(DateTimeUtils.createLocalDate(2013, 9, 23, 11, 2, 3).getTime(), r3);
    }

    @Test
    public void testPut1() throws Exception {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        // The key " D " is stored as d after put trims and lower-cases it.
        p.put(2, new DictItem(" D ", "Answer 4", null));

        List<Object[]> rows = dbUnitHelper.executeQueryList("SELECT CATEGORY_ID, \"KEY\", \"VALUE\", \"PARENT_KEY\", " +
                "\"ENABLED\" \n"
                + "FROM MY_DICT\n" + "WHERE CATEGORY_ID = ?", 2L);
        assertNotNull(rows);
        // Four rows: the three seeded entries a, b and c plus the new d.
        assertEquals(4, rows.size());

        assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "a", "Ans1", null, BigDecimal.valueOf(1)}, rows.get(0));

        assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "b", "Ans2", null, BigDecimal.valueOf(1)}, rows.get(1));

        assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "c", "Ans3", null, BigDecimal.valueOf(1)}, rows.get(2));

        // The new entry is enabled and holds the value exactly as given, including its inner
        // space.
        assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "d", "Answer 4", null, BigDecimal.valueOf(1)}, rows.get(3));

    }

    @Test
    public void testPut2() throws Exception {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        try {
            // The key " A " becomes a, which category 2 already holds, so the insert is expected
            // to fail with DbException.
            p.put(2, new DictItem(" A ", "Answer 1", null));
            fail("Exception should be thrown");
        } catch (DbException e) {
            // Only the root cause message is printed; the test passes once the exception is
            // caught.
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }
}
