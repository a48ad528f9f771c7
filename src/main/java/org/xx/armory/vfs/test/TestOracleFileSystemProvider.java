/*
 * Integration tests that run OracleFileSystemProvider against an Oracle database seeded from three
 * XML data sets: file rows, file content, and an ancestor–descendant path table. initDataSource
 * builds the connection, resets the id sequence and inserts the seed rows. Each test then creates
 * a provider, hands it the fixture's session factory and calls one provider method. Results are
 * checked either through the returned objects or by raw SQL through dbUnitHelper, whose single-row
 * queries return one row's columns as an array, or null when no row matches. Several tests change
 * rows that others read: testDeleteById1 removes file 14 while testMove1 still expects it under
 * 51, so every test needs the seed data freshly loaded.
 */
package org.xx.armory.vfs.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import lombok.val;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.db.DbException;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.OracleDbUnitHelper;
import org.xx.armory.junit.AssertHelper;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.DirectoryObject;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;
import org.xx.armory.vfs.impl.BasicDirectoryObject;
import org.xx.armory.vfs.impl.OracleFileSystemProvider;

/**
 * Test file system provider on Oracle Driver.
 */
public final class TestOracleFileSystemProvider extends DbContextTestFixture {
    /**
     * Set in initDataSource and then used by the tests for raw SQL checks; it stays null until
     * that method has run.
     */
    private DbUnitHelper dbUnitHelper;

    /**
     * Raw lookups by FILE_ID that bypass the provider, so tests see what was actually stored.
     * Quoted identifiers are case-sensitive in Oracle and must match the upper-case column names
     * exactly.
     */
    final String SELECT_NAME_SQL = "SELECT NAME FROM FS_FILE WHERE FILE_ID = ?";
    final String SELECT_CONTENT_SQL = "SELECT CONTENT FROM FS_FILE_CONTENT WHERE FILE_ID = ?";
    /**
     * SIZE holds the content length in bytes, which testWriteContent compares with what its
     * handler wrote.
     */
    final String SELECT_SIZE_SQL = "SELECT \"SIZE\" FROM FS_FILE WHERE FILE_ID = ?";
    final String SELECT_TIME_SQL = "SELECT \"LAST_WRITE_TIME\" FROM FS_FILE WHERE FILE_ID = ?";
    final String SELECT_ID_SQL = "SELECT FILE_ID FROM FS_FILE \n" +
                                 "WHERE \"OBJECT_ID\" = ?\n" +
                                 "  AND FILE_TYPE = ?\n" +
                                 "  AND NAME = ?\n" +
                                 "  AND PARENT_ID = ?";
    /**
     * This column order fixes the order of the expected arrays in testCreate1 and testUpdate1.
     * Oracle NUMBER columns come back as BigDecimal, so the numeric expectations there use
     * BigDecimal.valueOf rather than plain longs.
     */
    final String SELECT_ALL_SQL = "SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", \"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",\n" +
                                  " \"ATTRS\", PARENT_ID FROM FS_FILE\n" +
                                  "WHERE FILE_ID = ?\n" +
                                  "";



    /**
     * Called by the fixture to obtain the data source. Besides building the connection it also
     * seeds the database, so a run needs a reachable database where the three tables and the
     * sequence already exist.
     */
    @Override
    protected DataSource initDataSource() throws Exception {
        val dataSource = new BasicDataSource();

        dataSource.setDriverClassName("oracle.jdbc.driver.OracleDriver");
        dataSource.setUrl("jdbc:oracle:thin:@localhost:1521:orcl");
        dataSource.setUsername("test1");
        dataSource.setPassword("test1");

        // The cast below is needed because resetSequence exists only on the Oracle helper, not on
        // the DbUnitHelper type of the field.
        dbUnitHelper = new OracleDbUnitHelper(dataSource);
        ((OracleDbUnitHelper)dbUnitHelper).resetSequence("FS_FILE_ID", 1L, 1000L, 1L);

        // Metadata for all three tables is loaded before any XML is read for them.
        dbUnitHelper.loadMetaData("FS_FILE");
        dbUnitHelper.loadMetaData("FS_FILE_CONTENT");
        dbUnitHelper.loadMetaData("FS_FILE_PATH");

        // Seed files are resolved relative to this class's package on the classpath;
        // getResourceAsStream yields null if a file is missing.
        dbUnitHelper.readXml("FS_FILE", getClass().getResourceAsStream("fs_file.xml"));
        dbUnitHelper.readXml("FS_FILE_CONTENT", getClass().getResourceAsStream("fs_file_content.xml"));
        dbUnitHelper.readXml("FS_FILE_PATH", getClass().getResourceAsStream("fs_file_path.xml"));
        // Writes every row read above into the database. testCreate1 expects the new ids 1001 and
        // 1002, which depend on the sequence reset above, so changing the reset arguments changes
        // those expectations.
        dbUnitHelper.insertAll(true);

        return dataSource;
    }

    /**
     * Test function load(FID).
     */
    @Test
    public void testLoadById1() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // Loading by FILE_ID returns one fully populated object. File 2 sits at the root, which
        // shows as parent id 0.
        val fo1 = p.load(2L);

        Assert.assertNotNull(fo1);
        Assert.assertEquals("New book1", fo1.getName());
        Assert.assertEquals("this is a new book1", fo1.getDescription());
        Assert.assertEquals(3, fo1.getFileType());
        Assert.assertEquals(5, fo1.getObjectId());
        // The expected time is built through DateTimeUtils and compared as a millisecond count.
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(), fo1.getLastWriteTime());
        Assert.assertEquals(25, fo1.getSize());
        // A file with no attributes yields an empty collection rather than null.
        Assert.assertArrayEquals(new FileObjectAttr[] {}, fo1.getAttrs().toArray());
        Assert.assertEquals("One long ago.", fo1.getSummary());
        Assert.assertEquals(0L, fo1.getParentId());
    }

    /**
     * Test normal function. (An existing file, readOnly flag set).
     */
    @Test
    public void testLoadById2() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // File 11 sits in directory 52 and carries the READONLY flag, so it covers the non-root
        // and non-empty-attribute cases.
        val fo1 = p.load(11L);

        Assert.assertEquals("New book4", fo1.getName());
        Assert.assertEquals("this is a old book4", fo1.getDescription());
        Assert.assertEquals(3L, fo1.getFileType());
        Assert.assertEquals(5L, fo1.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 10, 1, 5, 5, 42).getTime(), fo1.getLastWriteTime());
        Assert.assertEquals(18, fo1.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {FileObjectAttr.READONLY}, fo1.getAttrs().toArray());
        Assert.assertEquals("Four long ago.", fo1.getSummary());
        Assert.assertEquals(52, fo1.getParentId());
    }

    /**
     * Test error function. (Deleted file)
     */
    @Test
    public void testLoadByIdDeleted() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        val fo1 = p.load(4L);

        // For a row the data set marks deleted, load returns null rather than throwing.
        Assert.assertNull(fo1);
    }

    /**
     * Test function load(OID, FILE_TYPE, FILE_NAME).
     */
    @Test
    public void testLoad1() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // Looks up by object id, file type, name and parent id; parent 0 finds the same root file
        // 2 as testLoadById1.
        val fo1 = p.load(5L, 3L, "New book1", 0L);

        Assert.assertEquals("New book1", fo1.getName());
        Assert.assertEquals("this is a new book1", fo1.getDescription());
        Assert.assertEquals(3, fo1.getFileType());
        Assert.assertEquals(5, fo1.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(), fo1.getLastWriteTime());
        Assert.assertEquals(25, fo1.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {}, fo1.getAttrs().toArray());
        Assert.assertEquals("One long ago.", fo1.getSummary());
        Assert.assertEquals(0L, fo1.getParentId());
    }

    /**
     * Test function load (OID, FILE_TYPE, FILE_NAME).
     */
    @Test
    public void testLoad2() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // The parent id is part of the key, so "New book4" is found only under 52.
        val fo1 = p.load(5L, 3L, "New book4", 52L);

        Assert.assertEquals("New book4", fo1.getName());
        Assert.assertEquals("this is a old book4", fo1.getDescription());
        Assert.assertEquals(3L, fo1.getFileType());
        Assert.assertEquals(5L, fo1.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 10, 1, 5, 5, 42).getTime(), fo1.getLastWriteTime());
        Assert.assertEquals(18, fo1.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {FileObjectAttr.READONLY}, fo1.getAttrs().toArray());
        Assert.assertEquals("Four long ago.", fo1.getSummary());
        Assert.assertEquals(52, fo1.getParentId());
    }

    /**
     * Test error function. (Deleted file)
     */
    @Test
    public void testLoadDeleted() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // A lookup by name also returns null for a deleted file.
        val fo1 = p.load(5L, 3L, "New book2", 0L);

        Assert.assertNull(fo1);
    }

    /**
     * Test function loadDirectories. Loading sub directories of a directory object.
     */
    @Test
    public void testLoadDirectories() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // Lists only the direct subdirectories of 51 for object 5 and file type 3.
        val do1 = p.loadDirectories(5L, 3L, 51L);

        // The last constructor argument is the expected file count, read back through getFileCount
        // below. Directory 52 holds two entries in the seed data.
        AssertHelper.assertObjectArrayEquals(DirectoryObject.class, new DirectoryObject[] {
                new BasicDirectoryObject(52L, "Cat11", 5L, 3L, 51L, 2L),
                new BasicDirectoryObject(53L, "Cat12", 5L, 3L, 51L, 2L),
                }, do1.toArray(new DirectoryObject[0]));
        Assert.assertEquals(52L, do1.get(0).getId());
        Assert.assertEquals("Cat11", do1.get(0).getName());
        Assert.assertEquals(5L, do1.get(0).getObjectId());
        Assert.assertEquals(3L, do1.get(0).getFileType());
        Assert.assertEquals(2L, do1.get(0).getFileCount());
    }

    /**
     * Test load many. Returning directories and files in a directory. Flags == include all.
     */
    @Test
    public void testLoadMany1() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // An empty flag set applies no filter, so the root file 2 and the root directories 51 and
        // 54 all come back, in ascending id order.
        val fo1 = p.load(5L, 3L, 0L, new HashSet<>());

        // Mapping to ids checks both which entries came back and their order in one assertion.
        Assert.assertArrayEquals(new long[]{2L, 51L, 54L}, fo1.stream().mapToLong(fo -> fo.getId()).toArray());
        Assert.assertEquals("New book1", fo1.get(0).getName());
        Assert.assertEquals("this is a new book1", fo1.get(0).getDescription());
        Assert.assertEquals(3, fo1.get(0).getFileType());
        Assert.assertEquals(5, fo1.get(0).getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(), fo1.get(0).getLastWriteTime());
        Assert.assertEquals(25, fo1.get(0).getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {}, fo1.get(0).getAttrs().toArray());
        Assert.assertEquals("One long ago.", fo1.get(0).getSummary());
        Assert.assertEquals(0L, fo1.get(0).getParentId());
    }

    /**
     * Test load many. Returning directories in a directory. Flags == directories.
     */
    @Test
    public void testLoadMany2() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // With SUB_DIRECTORY alone in the set, only directories 52 and 53 under 51 are returned.
        val fo1 = p.load(5L, 3L, 51L, EnumSet.of(FileObjectAttr.SUB_DIRECTORY));

        Assert.assertArrayEquals(new long[]{52L, 53L}, fo1.stream().mapToLong(fo -> fo.getId()).toArray());
        Assert.assertEquals("Cat11", fo1.get(0).getName());
        Assert.assertEquals("Cat12", fo1.get(1).getName());
    }

    /**
     * Test load many. Query files only.
     */
    @Test
    public void testLoadMany3() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // Leaving SUB_DIRECTORY out of the set returns files only; under 53 that is file 23 alone.
        val fo1 = p.load(5L, 3L, 53L, EnumSet.of(FileObjectAttr.READONLY, FileObjectAttr.HIDDEN));

        Assert.assertArrayEquals(new long[]{23L}, fo1.stream().mapToLong(fo -> fo.getId()).toArray());
        Assert.assertEquals("New book7", fo1.get(0).getName());
    }

    /**
     * Test delete function delete(FID).
     */
    @Test
    public void testDeleteById1() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // The return value is the number of rows removed. The plain SELECT by id then finding
        // nothing shows the row is gone from FS_FILE, not just flagged.
        val c1 = p.delete(14L);
        Assert.assertEquals(1L, c1);

        val rows1 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 14L);
        Assert.assertNull(rows1);

        val rows2 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 21L);
        Assert.assertArrayEquals(new Object[] {"New book6"}, rows2);

        // An id with no row removes nothing and returns 0 instead of throwing. The check that
        // follows shows file 21 is left intact.
        val c2 = p.delete(300L);
        Assert.assertEquals(0L, c2);

        val rows3 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 21L);
        Assert.assertArrayEquals(new Object[] {"New book6"}, rows3);
    }

    /**
     * Test delete function delete(OID, FID).
     */
    @Test
    public void testDeleteById2() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        // Confirms file 102 exists before the delete, so the null afterwards proves the delete
        // removed it.
        val rows1 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 102L);
        Assert.assertArrayEquals(new Object[] {"New book1"}, rows1);

        // delete(5, 4) removes row 102 and reports 1. The second argument selects rows by file
        // type under object 5, not by FILE_ID. File 2, which has type 3, must stay.
        val c1 = p.delete(5L, 4L);
        Assert.assertEquals(1L, c1);

        val rows2 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 102L);
        Assert.assertNull(rows2);
        val rows3 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 2L);
        Assert.assertArrayEquals(new Object[] {"New book1"}, rows3);

        // No file of type 12 exists under object 5, so nothing is removed and 0 comes back.
        val c2 = p.delete(5L, 12L);
        Assert.assertEquals(0L, c2);

        val rows4 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 21L);
        Assert.assertArrayEquals(new Object[] {"New book6"}, rows4);
    }

    /**
     * Test delete in function delete(OID, FILE_TYPE, FILE_NAME);
     */
    @Test
    public void testDeleteById3() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());
        val rows1 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 24L);
        Assert.assertArrayEquals(new Object[] {"New book8"}, rows1);

        // Deletes by object, type, name and parent. "New book8" lives in directory 54 and has id
        // 24.
        val c1 = p.delete(5L, 3L, "New book8", 54L);
        Assert.assertEquals(1L, c1);

        val rows2 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 24L);
        Assert.assertNull(rows2);
        val rows3 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 2L);
        Assert.assertArrayEquals(new Object[] {"New book1"}, rows3);

        // A name that matches nothing returns 0 and leaves other rows alone.
        val c2 = p.delete(5L, 3L, "New book22", 0L);
        Assert.assertEquals(0L, c2);

        val rows4 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 2L);
        Assert.assertArrayEquals(new Object[] {"New book1"}, rows4);
    }

    /**
     * Test function readContent.
     */
    @Test
    public void testReadContent() throws IOException {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        val s1 = new StringBuilder();
        // readContent passes the stored bytes to the handler's read callback instead of returning
        // them. The builder captures the text because an anonymous class can only use effectively
        // final locals.
        p.readContent(2L, new ContentHandler() {
            @Override
            public void read(InputStream stream) throws IOException {
                // Clearing first keeps the result correct if the callback runs more than once.
                s1.setLength(0);
                // readLines drops line breaks and join uses an empty separator, so the expected
                // string ignores any newlines in the stored content.
                s1.append(StringUtils.join(IOUtils.readLines(stream, "utf-8"), ""));
            }
        });
        Assert.assertEquals("this is a good book ooook", s1.toString());

        val s2 = new StringBuilder();
        p.readContent(23L, new ContentHandler() {
            @Override
            public void read(InputStream stream) throws IOException {
                s2.setLength(0);
                s2.append(StringUtils.join(IOUtils.readLines(stream, "utf-8"), ""));
            }
        });
        Assert.assertEquals("This is a long word**", s2.toString());
    }

    /**
     * Test function writeContent.
     */
    @Test
    public void testWriteContent() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // writeContent calls the handler's write callback with a stream whose bytes replace the
        // file's stored content.
        p.writeContent(23L, new ContentHandler() {
            @Override
            public void write(OutputStream stream) throws IOException {
                IOUtils.write("一段abc文字", stream, "utf-8");
            }
        });
        val rows1 = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 23L);
        // Compared as raw bytes, because the content column holds the UTF-8 encoding rather than
        // text.
        Assert.assertArrayEquals(new byte[]{-28, -72, -128, -26, -82, -75, 97, 98, 99, -26, -106, -121, -27, -83, -105}, (byte[])rows1[0]);
        val rows2 = dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 23L);
        // SIZE follows the written byte count, 15, not the seven characters of the string, because
        // its multi-byte characters take more than one byte each in UTF-8.
        Assert.assertEquals(15L, ((Number)rows2[0]).longValue());

        p.writeContent(205L, new ContentHandler() {
            @Override
            public void write(OutputStream stream) throws IOException {
                IOUtils.write("New content goes here!", stream, "iso-8859-1");
            }
        });
        val rows3 = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 205L);
        // File 205 is written as ISO-8859-1, so the expected bytes are encoded the same way.
        Assert.assertArrayEquals("New content goes here!".getBytes("iso-8859-1"), (byte[])rows3[0]);
        val rows4 = dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 205L);
        // String length equals the byte count here because ISO-8859-1 uses one byte per character.
        Assert.assertEquals("New content goes here!".length(), ((Number)rows4[0]).longValue());

        // File 2 keeps its original content, showing that a write touches only its target row.
        val rows5 = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 2L);
        Assert.assertArrayEquals("this is a good book ooook".getBytes("utf-8"), (byte[])rows5[0]);

        val timeRow = dbUnitHelper.executeQuery(SELECT_TIME_SQL, 205L);
        Date lastWriteTime = (Date)(timeRow[0]);
        Date now = new Date();
        // The write also stamps LAST_WRITE_TIME. The five-second window allows for run time and
        // assumes the database clock and the JVM clock agree.
        Assert.assertTrue(Math.abs(now.getTime() - lastWriteTime.getTime()) < 5000);
    }

    /**
     * Test creating books with OID, TYPE, FILE_NAME unique.
     */
    @Test
    public void testCreate1() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // Holders that create fills with the generated FILE_ID; the first call passes null and
        // gets no id back.
        val id2 = new MutableLong(0);
        val id3 = new MutableLong(0);

        // Each create returns 1 for its inserted row. The first two go to the root (parent 0) of
        // object 7, and the third goes into directory 55 with HIDDEN set.
        val c1 = p.create(null, 7L, 4L, "Image211", DateTimeUtils.createLocalDate(2013, 3, 25).getTime(), "Dog1", "Head of dog1", 0L, EnumSet.noneOf(FileObjectAttr.class));
        val c2 = p.create(id2, 7L, 4L, "Image212", DateTimeUtils.createLocalDate(2011, 9, 17).getTime(), "Cow1", "Tail of cow1", 0L, EnumSet.of(FileObjectAttr.READONLY));
        val c3 = p.create(id3, 5L, 3L, "Image213", DateTimeUtils.createLocalDate(2014, 11, 2).getTime(), "Flower1", "flower1", 55L, EnumSet.of(FileObjectAttr.HIDDEN));

        Assert.assertEquals(1L, c1);
        Assert.assertEquals(1L, c2);
        Assert.assertEquals(1L, c3);
        // These ids come from the sequence reset in initDataSource.
        Assert.assertEquals(new MutableLong(1001L), id2);
        Assert.assertEquals(new MutableLong(1002L), id3);

        // select * from FS_FILE;
        val r1 = dbUnitHelper.executeQuery(SELECT_ALL_SQL, 1001L);
        // A new file starts with SIZE 0. READONLY is stored in ATTRS as 1, and the root parent is
        // stored as 0.
        Assert.assertArrayEquals(new Object[] {BigDecimal.valueOf(1001L), BigDecimal.valueOf(7), BigDecimal.valueOf(4), "Image212", BigDecimal.valueOf(0),
            "Cow1", "Tail of cow1", DateTimeUtils.createLocalDate(2011, 9, 17).getTime(), BigDecimal.valueOf(1), BigDecimal.valueOf(0)}, r1);

        // select * from FS_FILE_PATH where a_id = 55 order by d_id;
        val r2 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 55L);
        // Directory 55 already had its own row and child 25. Creating 1002 under it adds one row
        // at depth 1, giving three.
        Assert.assertEquals(3, r2.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(55L), BigDecimal.valueOf(25L), BigDecimal.valueOf(1L)}, r2.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(55L), BigDecimal.valueOf(55L), BigDecimal.valueOf(0L)}, r2.get(1));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(55L), BigDecimal.valueOf(1002L), BigDecimal.valueOf(1L)}, r2.get(2));

        // select * from FS_FILE_PATH where a_id = 54 order by d_id;
        val r3 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 54L);
        // Creation also links every ancestor of the parent: 54 is one level above 55, so 1002
        // appears under 54 at depth 1 + 1 = 2.
        Assert.assertEquals(5, r3.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(24L), BigDecimal.valueOf(1L)}, r3.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(25L), BigDecimal.valueOf(2L)}, r3.get(1));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(54L), BigDecimal.valueOf(0L)}, r3.get(2));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(55L), BigDecimal.valueOf(1L)}, r3.get(3));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(1002L), BigDecimal.valueOf(2L)}, r3.get(4));
    }

    /**
     * Test updating file properties.
     */
    @Test
    public void testUpdate1() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // update changes the name, time, description, summary and attributes of file 2 and returns
        // the count of changed rows.
        val c1 = p.update(2L, "New pet book", DateTimeUtils.createLocalDate(2013, 3, 25).getTime(), "This is a new pet book", "Long ago", EnumSet.of(FileObjectAttr.READONLY));
        Assert.assertEquals(1L, c1);

        // select * from FS_FILE;
        val r1 = dbUnitHelper.executeQuery(SELECT_ALL_SQL, 2L);
        // Object id 5, type 3, size 25 and parent 0 keep their old values; only the passed fields
        // change.
        Assert.assertArrayEquals(new Object[] {BigDecimal.valueOf(2), BigDecimal.valueOf(5), BigDecimal.valueOf(3), "New pet book", BigDecimal.valueOf(25),
            "This is a new pet book", "Long ago", DateTimeUtils.createLocalDate(2013, 3, 25).getTime(), BigDecimal.valueOf(1), BigDecimal.valueOf(0)}, r1);
    }

    /**
     * Test creating books with OID, TYPE, FILE_NAME unique, file name already exists.
     */
    @Test
    public void testCreate2() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        try {
            // "New book5" already exists for object 5, type 3 under 52, so create must fail with
            // DbException. Any other exception type propagates and fails the test.
            p.create(null, 5L, 3L, "New book5", DateTimeUtils.createLocalDate(2013, 3, 25).getTime(), "This is a book", "Long ago", 52L, EnumSet.of(FileObjectAttr.HIDDEN));
            Assert.fail("Exception should be thrown");
        } catch (DbException e) {
            // The root cause is printed only so the failure reason can be read in the test output.
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Test moving folder.
     */
    @Test
    public void testMove1() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // File 24 moves from directory 54 to 51, and move returns 1.
        val c1 = p.move(24L, 51L);
        Assert.assertEquals(1L, c1);

        // select * from FS_FILE_PATH where a_id = 54 order by d_id;
        val r1 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 54L);
        // Directory 54 loses its row for 24 but keeps 25 at depth 2 and 55 at depth 1.
        Assert.assertEquals(3, r1.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(25L), BigDecimal.valueOf(2L)}, r1.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(54L), BigDecimal.valueOf(0L)}, r1.get(1));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(55L), BigDecimal.valueOf(1L)}, r1.get(2));

        // select * from FS_FILE_PATH where a_id = 51 order by d_id;
        val r2 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 51L);
        // Directory 51 gains exactly one row, 24 at depth 1; the other eight rows are the seed
        // hierarchy.
        Assert.assertEquals(9, r2.size());

        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(7L), BigDecimal.valueOf(1L)}, r2.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(11L), BigDecimal.valueOf(2L)}, r2.get(1));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(14L), BigDecimal.valueOf(2L)}, r2.get(2));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(21L), BigDecimal.valueOf(2L)}, r2.get(3));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(23L), BigDecimal.valueOf(2L)}, r2.get(4));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(24L), BigDecimal.valueOf(1L)}, r2.get(5));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(51L), BigDecimal.valueOf(0L)}, r2.get(6));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(52L), BigDecimal.valueOf(1L)}, r2.get(7));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(53L), BigDecimal.valueOf(1L)}, r2.get(8));
    }

    /**
     * Test moving folder.
     */
    @Test
    public void testMove2() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // Moving directory 55 carries its subtree with it, so file 25 moves too.
        val c1 = p.move(55L, 51L);
        Assert.assertEquals(1L, c1);

        // select * from FS_FILE_PATH where a_id = 54 order by d_id;
        val r1 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 54L);
        // Directory 54 keeps only itself and 24, losing both 55 and 25.
        Assert.assertEquals(2, r1.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(24L), BigDecimal.valueOf(1L)}, r1.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(54L), BigDecimal.valueOf(54L), BigDecimal.valueOf(0L)}, r1.get(1));

        // select * from FS_FILE_PATH where a_id = 55 order by d_id;
        val r3 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 55L);
        // Rows inside the moved subtree are unchanged.
        Assert.assertEquals(2, r3.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(55L), BigDecimal.valueOf(25L), BigDecimal.valueOf(1L)}, r3.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(55L), BigDecimal.valueOf(55L), BigDecimal.valueOf(0L)}, r3.get(1));

        // select * from FS_FILE_PATH where a_id = 25 order by d_id;
        val r4 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 25L);
        // As an ancestor, 25 has only its own row at depth 0.
        Assert.assertEquals(1, r4.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(25L), BigDecimal.valueOf(25L), BigDecimal.valueOf(0L)}, r4.get(0));

        // select * from FS_FILE_PATH where a_id = 51 order by d_id;
        val r2 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 51L);
        // Directory 51 gains 55 at depth 1 and 25 at depth 1 + 1 = 2, so its row count grows from
        // eight to ten.
        Assert.assertEquals(10, r2.size());

        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(7L), BigDecimal.valueOf(1L)}, r2.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(11L), BigDecimal.valueOf(2L)}, r2.get(1));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(14L), BigDecimal.valueOf(2L)}, r2.get(2));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(21L), BigDecimal.valueOf(2L)}, r2.get(3));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(23L), BigDecimal.valueOf(2L)}, r2.get(4));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(25L), BigDecimal.valueOf(2L)}, r2.get(5));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(51L), BigDecimal.valueOf(0L)}, r2.get(6));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(52L), BigDecimal.valueOf(1L)}, r2.get(7));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(53L), BigDecimal.valueOf(1L)}, r2.get(8));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(51L), BigDecimal.valueOf(55L), BigDecimal.valueOf(1L)}, r2.get(9));
    }

    /**
     * Test moving folder to the root, which has no FS_FILE row.
     */
    @Test
    public void testMoveToRoot() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // Target 0 is the root, which is accepted as a target even though it has no FS_FILE row.
        val c1 = p.move(55L, 0L);
        Assert.assertEquals(1L, c1);

        // 55 and its child 25 lose their ancestors 54; nothing records the root.
        val r1 = dbUnitHelper.executeQueryList("SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE D_ID = ? ORDER BY A_ID", 25L);
        Assert.assertEquals(2, r1.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(25L), BigDecimal.valueOf(25L), BigDecimal.valueOf(0L)}, r1.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(55L), BigDecimal.valueOf(25L), BigDecimal.valueOf(1L)}, r1.get(1));
        // getFullName follows the new ancestry, so the Cat2 segment drops out of the path.
        Assert.assertEquals("/Cat21/New book9", p.getFullName(25L));
    }

    /**
     * Test moving folder. Error conditions.
     */
    @Test
    public void testMove3() throws Exception {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // Each of these four moves must throw. Target 300 has no row, target 102 is loaded by the
        // data set, and moving 55 onto itself would make a node its own parent. Any exception type
        // passes, and the message is printed only for inspection.
        try {
            p.move(55L, 300L);
            Assert.fail("Exception should be thrown");
        } catch (Exception e) {
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }

        try {
            p.move(55L, 102L);
            Assert.fail("Exception should be thrown");
        } catch (Exception e) {
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }

        try {
            p.move(55L, 55L);
            Assert.fail("Exception should be thrown");
        } catch (Exception e) {
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }

        // 52 lies inside 51, so moving 51 there would make 51 its own ancestor.
        try {
            p.move(51L, 52L);
            Assert.fail("Exception should be thrown");
        } catch (Exception e) {
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Test function getFullName(FID).
     */
    @Test
    public void testGetFullName() {
        val p = new OracleFileSystemProvider();
        p.setSessionFactory(getSessionFactory());

        // Id 0 is the root and resolves to "/", although no FS_FILE row exists for it.
        Assert.assertEquals("/", p.getFullName(0L));
        Assert.assertEquals("/New book1", p.getFullName(2L));
        // Names of the ancestors are joined from the top down with "/" separators, one segment per
        // level; file 7 sits one level under Cat1.
        Assert.assertEquals("/Cat1/New book3", p.getFullName(7L));
        Assert.assertEquals("/Cat1/Cat12/New book7", p.getFullName(23L));
        // The two directory levels above file 25 give two segments before the file name.
        Assert.assertEquals("/Cat2/Cat21/New book9", p.getFullName(25L));
    }
}
