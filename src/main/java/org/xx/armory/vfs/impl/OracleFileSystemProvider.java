/*
 * Stores a tree of files and directories in Oracle tables. FS_FILE holds one metadata row per
 * entry. FS_FILE_CONTENT holds each file's bytes as a BLOB. FS_FILE_PATH holds one row per
 * ancestor and descendant pair with its depth, including each entry paired with itself at depth 0.
 * Metadata methods bind named parameters, open a session from the session factory, run SQL and
 * close the session in a finally block, and the changing methods commit once their statements have
 * run. Content goes through plain JDBC on a connection from the same data source so handlers can
 * stream BLOBs. create and move keep FS_FILE_PATH in step through updatePath, which move and
 * getFullName later query.
 */
package org.xx.armory.vfs.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.impl.BuiltinStringMapper;
import org.xx.armory.services.AbstractService;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.DirectoryObject;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;
import org.xx.armory.vfs.FileSystemProvider;

/**
 * File system provider that based on Oracle database.
 */
public class OracleFileSystemProvider extends AbstractService implements
        FileSystemProvider {

    /**
     * Id of root directory object.
     */
    public static final long ROOT_ID = 0;

    /**
     * File object mapper.
     */
    private static final class FileObjectMapper implements Mapper<FileObject> {
        /**
         * Reads columns by position, so every query using this mapper must select FILE_ID,
         * OBJECT_ID, FILE_TYPE, NAME, SIZE, DESCRIPTION, SUMMARY, LAST_WRITE_TIME, ATTRS,
         * PARENT_ID in that order. The ATTRS bitmask at index 8 is turned back into an attribute
         * set.
         */
        @Override
        public FileObject execute(DbRow row) {
            return new BasicFileObject(
                    row.getLong(0), row.getLong(1), row.getLong(2), row.getString(3),
                    row.getLong(4), row.getString(5), row.getString(6), row.getDateTime(7),
                    attrs(row.getLong(8)), row.getLong(9));
        }
    }

    /**
     * Directory object mapper.
     */
    private static final class DirectoryObjectMapper implements Mapper<DirectoryObject> {
        /**
         * Reads the grouped row of loadDirectories by position: 0 is the id, 1 the name, 2 the
         * object id, 3 the file type, 4 the child count and 5 the parent id. Index 5 is passed to
         * the constructor before index 4.
         */
        @Override
        public DirectoryObject execute(DbRow row) {
            return new BasicDirectoryObject(
                    row.getLong(0), row.getString(1), row.getLong(2), row.getLong(3),
                    row.getLong(5), row.getLong(4));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(long objectId, long fileType) {
        // Removes every FS_FILE row of this object and file type in one statement, whatever its
        // name or parent, and returns how many rows the update reported.
        String s = "DELETE FROM FS_FILE\n" +
                "WHERE OBJECT_ID = #object_id# AND FILE_TYPE = #file_type#";
        Parameter pObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter pFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(s, pObjectId, pFileType);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(long objectId, long fileType, String fileName, long parentId) {
        // Same as the two-argument delete, but narrowed to rows that also match the name and the
        // parent id. The result is 0 when nothing matches.
        String s = "DELETE FROM FS_FILE\n" +
                "WHERE OBJECT_ID = #object_id#\n" +
                " AND FILE_TYPE = #file_type#\n" +
                " AND NAME = #name#\n" +
                " AND PARENT_ID = #parent_id#";
        Parameter pObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter pFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();
        // Names are always bound with MAX_NAME_SIZE, the same size used by load, create and
        // update.
        Parameter pFileName = getSessionFactory().newParameter("name", ParameterType.STRING, fileName).setSize(MAX_NAME_SIZE).build();
        Parameter pParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, parentId).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(s, pObjectId, pFileType, pFileName, pParentId);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(long fileId) {
        // Matches on FILE_ID alone. No object or type check is made, so callers must pass an id
        // they own.
        String s = "DELETE FROM FS_FILE WHERE FILE_ID = #file_id#";
        Parameter pFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(s, pFileId);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileObject load(long objectId, long fileType, String fileName, long parentId) {
        // A blank name is rejected before any session is opened.
        Validators.notBlank(fileName, "fileName");
        String s = "SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", \"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",\n" +
                " \"ATTRS\", PARENT_ID FROM FS_FILE\n" +
                "WHERE \"OBJECT_ID\" = #object_id#\n" +
                " AND FILE_TYPE = #file_type#\n" +
                " AND NAME = #name#\n" +
                " AND PARENT_ID = #parent_id#";
        Parameter pObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter pFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();
        Parameter pName = getSessionFactory().newParameter("name", ParameterType.STRING, fileName).setSize(MAX_NAME_SIZE).build();
        Parameter pParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, parentId).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            // queryRow maps the matching row with FileObjectMapper, whose positional reads depend
            // on the select list above.
            return session.queryRow(s,
                    new FileObjectMapper(), pObjectId, pFileType, pName, pParentId);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DirectoryObject> loadDirectories(long objectId, long fileType, long parentId) {
        // The LEFT JOIN pairs each directory F with its children C. COUNT(C.FILE_ID) skips the
        // nulls produced for a childless directory, so that directory counts 0 rather than 1.
        // Grouping by FILE_ID is why the other columns are wrapped in MIN; each group has a single
        // F row, so MIN returns its value. Only rows whose ATTRS has bit 16 set are kept.
        String s = "SELECT F.\"FILE_ID\", MIN(F.\"NAME\"), MIN(F.\"OBJECT_ID\"), MIN(F.\"FILE_TYPE\"), COUNT(C.\"FILE_ID\"), MIN(F.PARENT_ID) \n" +
                "FROM FS_FILE F\n" +
                "LEFT JOIN FS_FILE C ON C.PARENT_ID = F.\"FILE_ID\"\n" +
                "WHERE F.\"OBJECT_ID\" = #object_id#\n" +
                " AND F.FILE_TYPE = #file_type#\n" +
                " AND F.PARENT_ID = #parent_id#\n" +
                " AND BITAND(F.ATTRS, 16) <> 0\n" +
                "GROUP BY F.\"FILE_ID\"";

        Parameter pObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter pFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();
        Parameter pParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, parentId).build();

        // A read-only session is enough because nothing is changed.
        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.query(s,
                    new DirectoryObjectMapper(), pObjectId, pFileType, pParentId);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileObject load(long fileId) {
        // Same column list as the name-based load, so the same mapper applies.
        Parameter pFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            String s = "SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", \"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",\n" +
                    " \"ATTRS\", PARENT_ID FROM FS_FILE\n" +
                    "WHERE FILE_ID = #file_id#";
            return session.queryRow(s,
                    new FileObjectMapper(), pFileId);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readContent(long fileId, ContentHandler handler) throws IOException {
        // Any failure inside, from SQL or from the handler, is wrapped at the end in an
        // IOException that names the file id.
        try {
            Connection conn = null;
            PreparedStatement st = null;
            ResultSet rs = null;
            Blob blob = null;
            try {
                conn = getSessionFactory().getDataSource().getConnection();
                // The WHERE clause tests a column of the joined FS_FILE, so content rows without a
                // matching FS_FILE row are never returned.
                st = conn.prepareStatement("SELECT CONTENT FROM FS_FILE_CONTENT\n" +
                        "LEFT JOIN FS_FILE ON FS_FILE.FILE_ID = FS_FILE_CONTENT.FILE_ID\n" +
                        "WHERE FS_FILE.FILE_ID = ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                st.setBigDecimal(1, BigDecimal.valueOf(fileId));
                rs = st.executeQuery();

                InputStream inputStream = null;

                // A file with no content row gets an empty stream, so handler.read always runs and
                // sees zero bytes instead of a failure.
                if (rs.next()) {
                    blob = rs.getBlob(1);
                    inputStream = blob.getBinaryStream();
                } else {
                    inputStream = new ByteArrayInputStream(new byte[0]);
                }

                try {
                    handler.read(inputStream);
                } finally {
                    // The stream is closed here, before the outer finally frees the blob it reads
                    // from.
                    IOUtils.closeQuietly(inputStream);
                }
            } finally {
                // Cleanup runs from the innermost resource outward: blob, result set, statement,
                // connection. Each close is quiet so one failure does not skip the rest.
                if (blob != null) blob.free();
                MiscUtils.closeQuietly(rs);
                MiscUtils.closeQuietly(st);
                MiscUtils.closeQuietly(conn);
            }
        } catch (Exception e) {
            throw new IOException("Cannot read file " + fileId, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeContent(long fileId, ContentHandler handler) throws IOException {
        try {
            Connection conn = null;
            PreparedStatement st1 = null;
            PreparedStatement st2 = null;
            PreparedStatement st3 = null;
            PreparedStatement st4 = null;
            ResultSet rs = null;
            Blob blob = null;
            try {
                conn = getSessionFactory().getDataSource().getConnection();
                // With auto-commit off, the truncate or insert, the blob write and the size update
                // form one transaction that ends in the commit or the rollback below.
                conn.setAutoCommit(false);

                // FOR UPDATE ... WAIT 60 locks the content row, waiting up to 60 seconds for
                // another transaction, so two writers to one file run one after the other. The
                // result set is updatable so the blob can be stored back through it.
                st1 = conn.prepareStatement("SELECT CONTENT FROM FS_FILE_CONTENT C\n" +
                        "WHERE FILE_ID = ?\n" +
                        "FOR UPDATE OF CONTENT WAIT 60", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                st1.setBigDecimal(1, BigDecimal.valueOf(fileId));
                rs = st1.executeQuery();
                if (rs.next()) {
                    blob = rs.getBlob(1);
                    // Cutting the old content to zero bytes first means shorter new content leaves
                    // no old bytes behind.
                    blob.truncate(0);
                } else {
                    // rs is closed now because the variable is reused for the second query, and
                    // the finally block only closes the last result set it holds.
                    MiscUtils.closeQuietly(rs);
                    // EMPTY_BLOB() gives the new row a LOB locator that can be written into. A
                    // NULL column would give nothing to write.
                    st3 = conn.prepareStatement("INSERT INTO FS_FILE_CONTENT (FILE_ID, CONTENT)\n" +
                            " VALUES(?, EMPTY_BLOB())");
                    st3.setBigDecimal(1, BigDecimal.valueOf(fileId));
                    st3.executeUpdate();

                    // No FOR UPDATE is needed here, because the row just inserted is already
                    // locked by this transaction.
                    st4 = conn.prepareStatement("SELECT CONTENT FROM FS_FILE_CONTENT C\n" +
                            "WHERE FILE_ID = ?\n", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    st4.setBigDecimal(1, BigDecimal.valueOf(fileId));
                    rs = st4.executeQuery();
                    // Finding no row right after the insert is treated as a failure, which leads
                    // to the rollback below.
                    if (!rs.next()) {
                        throw new IOException("Cannot insert content of file " + fileId);
                    }
                    blob = rs.getBlob(1);
                }

                OutputStream os = null;
                try {
                    // JDBC blob positions start at 1, so the handler writes from the first byte.
                    os = blob.setBinaryStream(1);
                    handler.write(os);
                    os.flush();

                    // The written blob is stored back through the updatable row before SIZE is
                    // computed from the table.
                    rs.updateBlob(1, blob);
                    rs.updateRow();
                } finally {
                    IOUtils.closeQuietly(os);
                }

                // SIZE comes from DBMS_LOB.GETLENGTH of the stored content rather than a count
                // kept in Java. LAST_WRITE_TIME is set to the current time of this JVM.
                st2 = conn.prepareStatement("UPDATE FS_FILE SET \"SIZE\" = \n" +
                        " (SELECT DBMS_LOB.GETLENGTH(CONTENT)\n" +
                        "    FROM FS_FILE_CONTENT WHERE FILE_ID = ?),\n" +
                        "LAST_WRITE_TIME = ?\n" +
                        "WHERE FILE_ID = ?");
                st2.setBigDecimal(1, BigDecimal.valueOf(fileId));
                st2.setTimestamp(2, new Timestamp(new Date().getTime()));
                st2.setBigDecimal(3, BigDecimal.valueOf(fileId));

                st2.executeUpdate();
                conn.commit();
            } catch (Exception e) {
                // A failed write keeps the old content: the truncation or the new row is undone.
                if (conn != null) conn.rollback();
                // Rethrown after the rollback so the outer catch wraps it in an IOException naming
                // the file.
                throw e;
            } finally {
                if (blob != null) blob.free();
                MiscUtils.closeQuietly(rs);
                MiscUtils.closeQuietly(st1);
                MiscUtils.closeQuietly(st2);
                MiscUtils.closeQuietly(st3);
                MiscUtils.closeQuietly(st4);
                MiscUtils.closeQuietly(conn);
            }
        } catch (Exception e) {
            throw new IOException("Cannot write file " + fileId, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileObject> load(long objectId, long fileType, long parentId, Set<FileObjectAttr> attrs) {
        // The query is assembled from three parts. The attribute filter s2 goes between the object
        // and type test and the parent test plus ordering in s3.
        String s1  = "SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", \"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",\n" +
                " \"ATTRS\", PARENT_ID FROM FS_FILE\n" +
                "WHERE OBJECT_ID = #object_id#\n" +
                " AND FILE_TYPE = #file_type#\n";
        String s2 = " AND BITAND(ATTRS, #attrs#) <> 0\n";
        String s3 = " AND PARENT_ID = #parent_id#\n" +
                "ORDER BY \"ATTRS\", \"NAME\"";

        String s;
        // A null or empty set drops the filter, so all children of the parent are returned.
        // Otherwise a row matches when it shares any bit with the mask. For example, if the set's
        // values OR to 5, a row with ATTRS 4 gives BITAND 4, which is not 0, so the row is kept.
        if (attrs != null && !attrs.isEmpty()) {
            s = s1 + s2;
        } else {
            s = s1;
        }

        Parameter pObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter pFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();
        Parameter pParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, parentId).build();
        // The mask is bound even when s2 is left out. attrs(null) yields 0 in that case.
        Parameter pAttrs = getSessionFactory().newParameter("attrs", ParameterType.INTEGER, attrs(attrs)).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            // Results are sorted by the raw ATTRS value first and then by name, so entries with
            // equal attributes are grouped together.
            return session.query(s + s3,
                    new FileObjectMapper(), pObjectId, pFileType, pParentId, pAttrs);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int create(MutableLong fileId, long objectId,
                      long fileType, String fileName, Date lastWriteTime,
                      String description, String summary, long parentId,
                      Set<FileObjectAttr> attrs) {
        // The id comes from the FS_FILE_ID sequence and SIZE starts at 0 until writeContent sets
        // it from the stored content.
        String s1 = "INSERT INTO FS_FILE (FILE_ID, FILE_TYPE, \"OBJECT_ID\", NAME, \"SIZE\",\n" +
                " LAST_WRITE_TIME, PARENT_ID, DESCRIPTION, SUMMARY, ATTRS)\n" +
                "VALUES(FS_FILE_ID.NEXTVAL, #file_type#, #object_id#, #name#, 0,\n" +
                " #last_write_time#, #parent_id#, #description#, #summary#, #attrs#)";
        String s2 = "INSERT INTO FS_FILE_PATH (A_ID, D_ID, DEPTH)\n" +
                "VALUES(#file_id#, #file_id#, 0)";

        Parameter pObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter pFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();
        Parameter pName = getSessionFactory().newParameter("name", ParameterType.STRING, fileName).setSize(MAX_NAME_SIZE).build();
        Parameter pLastWriteTime = getSessionFactory().newParameter("last_write_time", ParameterType.DATETIME, lastWriteTime).build();
        Parameter pParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, parentId).build();
        Parameter pDescription = getSessionFactory().newParameter("description", ParameterType.STRING, description).setSize(MAX_DESCRIPTION_SIZE).build();
        Parameter pSummary = getSessionFactory().newParameter("summary", ParameterType.STRING, summary).setSize(MAX_SUMMARY_SIZE).build();
        Parameter pAttrs = getSessionFactory().newParameter("attrs", ParameterType.INTEGER, attrs(attrs)).build();
        Parameter pFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, 0L).build();

        Session session = getSessionFactory().newSession();
        try {
            int c;

            c = session.update(s1, pObjectId, pFileType, pName, pLastWriteTime, pParentId, pDescription, pSummary, pAttrs);
            // If the insert reports no row, the method returns 0 at once, before any path rows or
            // commit.
            if (c == 0) {
                return c;
            }

            // CURRVAL returns the value NEXTVAL produced in this same database session, which is
            // why it must run on this session right after the insert.
            long nFileId = session.queryScalar(Number.class, "SELECT FS_FILE_ID.CURRVAL FROM DUAL").longValue();
            
            pFileId.setValue(nFileId);
            // Every entry gets its own path row, with itself as both ancestor and descendant at
            // depth 0. updatePath and getFullName rely on this row.
            session.update(s2, pFileId);

            // fileId is an optional out parameter; when given, it receives the new id.
            if (fileId != null) {
                fileId.setValue(nFileId);
            }

            // Links the new entry under its parent. pParentId is always set here, including for
            // ROOT_ID.
            updatePath(session, pFileId, pParentId);

            session.commit();
            return c;
        } finally {
           MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(long fileId, String fileName,
                      Date lastWriteTime, String description, String summary,
                      Set<FileObjectAttr> attrs) {
        Validators.notBlank(fileName, "fileName");

        // Only metadata changes. PARENT_ID, SIZE and content stay as they are. Each of the five
        // columns is set from its argument, and the result is 0 when the id does not exist.
        String s = "UPDATE FS_FILE SET NAME = #name#,\n" +
                " LAST_WRITE_TIME = #last_write_time#, \n" +
                " DESCRIPTION = #description#, SUMMARY = #summary#, ATTRS = #attrs#\n" +
                "WHERE FILE_ID = #file_id#";
        Parameter pName = getSessionFactory().newParameter("name", ParameterType.STRING, fileName).setSize(MAX_NAME_SIZE).build();
        Parameter pLastWriteTime = getSessionFactory().newParameter("last_write_time", ParameterType.DATETIME, lastWriteTime).build();
        Parameter pDescription = getSessionFactory().newParameter("description", ParameterType.STRING, description).setSize(MAX_DESCRIPTION_SIZE).build();
        Parameter pSummary = getSessionFactory().newParameter("summary", ParameterType.STRING, summary).setSize(MAX_SUMMARY_SIZE).build();
        Parameter pAttrs = getSessionFactory().newParameter("attrs", ParameterType.INTEGER, attrs(attrs)).build();
        Parameter pFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(s, pName, pLastWriteTime, pDescription, pSummary, pAttrs, pFileId);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int move(long fileId, long dstParentId) {
        String s1 = "SELECT COUNT(*) FROM FS_FILE F1\n" +
                "INNER JOIN FS_FILE F2 ON (F1.OBJECT_ID = F2.OBJECT_ID\n" +
                "  AND F1.FILE_TYPE = F2.FILE_TYPE)" +
                "WHERE F1.FILE_ID = #dst_parent_id#" +
                "  AND F2.FILE_ID = #file_id#";
        // The root has no FS_FILE row, so a move to the root only needs the file itself.
        String s0 = "SELECT COUNT(*) FROM FS_FILE WHERE FILE_ID = #file_id#";
        String s2 = "SELECT MIN(F1.FILE_ID) FROM FS_FILE F1\n" +
                "INNER JOIN FS_FILE F2 ON F1.NAME = F2.NAME\n" +
                "WHERE F1.PARENT_ID = #dst_parent_id#\n" +
                " AND F1.FILE_ID <> #file_id# AND F2.FILE_ID = #file_id#";
        String s3 = "UPDATE FS_FILE SET PARENT_ID = #dst_parent_id#\n" +
                "WHERE FILE_ID = #file_id#";
        // The destination lies inside the file's own subtree when the file is one of its ancestors.
        String s4 = "SELECT COUNT(*) FROM FS_FILE_PATH WHERE A_ID = #file_id# AND D_ID = #dst_parent_id#";

        Parameter pFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();
        Parameter pDstParentId = getSessionFactory().newParameter("dst_parent_id", ParameterType.INTEGER, dstParentId).build();
        // A null parent parameter tells updatePath to add no ancestor links, which is how a move
        // to the root is expressed.
        Parameter pParentId;
        if (dstParentId != ROOT_ID) {
            pParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, dstParentId).build();
        } else {
            pParentId = null;
        }

        // Checked before a session is opened, because a move onto itself would make an entry its
        // own parent.
        if (fileId == dstParentId) {
            throw new RuntimeException("File object and destination parent cannot be same: " +
                    fileId);
        }

        Session session = getSessionFactory().newSession();
        try {
            // For a non-root destination, s1 also returns 0 when both rows exist but differ in
            // OBJECT_ID or FILE_TYPE. Such a move is therefore reported as "not existed".
            int ec = ((Number) session.queryScalar(dstParentId != ROOT_ID ? s1 : s0, pFileId, pDstParentId)).intValue();
            if (ec == 0) {
                throw new RuntimeException("File object: " + fileId + " or destination: " +
                    dstParentId + " not existed");
            }
            // This check uses FS_FILE_PATH, so it depends on the path rows that create and earlier
            // moves wrote.
            if (session.queryScalar(Number.class, s4, pFileId, pDstParentId).intValue() != 0) {
                throw new RuntimeException("Destination: " + dstParentId + " is inside file object: " + fileId);
            }

            // MIN over no matching rows gives one NULL row, so eFileId is null only when no other
            // entry under the destination has the same name.
            Number eFileId = session.queryScalar(Number.class, s2, pFileId, pDstParentId);
            if (eFileId != null) {
                throw new RuntimeException("Duplicated file with id: " + eFileId);
            }

            // The parent is changed first, then updatePath drops the old ancestor links and adds
            // the new ones. Both happen before the single commit.
            int c = session.update(s3, pFileId, pDstParentId);
            updatePath(session, pFileId, pParentId);
            session.commit();

            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFullName(long fileId) {
        // The root has no FS_FILE row, so it is answered without a query.
        if (fileId == ROOT_ID) {
            return "/";
        }

        // Selects the names of all ancestors of the file, the file included, farthest first. For
        // example, with a (5) under the root and b (9) under a, the rows (5,9,1) and (9,9,0) give
        // a and then b, so the result is "/a/b".
        String s = "SELECT F.NAME FROM FS_FILE F\n" +
                "INNER JOIN FS_FILE_PATH FP ON FP.A_ID = F.FILE_ID\n" +
                "WHERE FP.D_ID = #file_id#\n" +
                "ORDER BY FP.DEPTH DESC";
        Parameter pFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            List<String> nameList = session.query(s, new BuiltinStringMapper(), pFileId);
            // An id with no path rows gives an empty list, and the result is then "/".
            return "/" + StringUtils.join(nameList, "/");
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Rebuild the path rows of a file after it was created or moved.
     */
    private static void updatePath(Session session,
                                   Parameter pFileId, Parameter pParentId) {
        // s1 deletes every link from a strict ancestor of the file to the file or any entry below
        // it, found through FP1 (file is ancestor) and FP2 (file is descendant). Links inside the
        // subtree and the self row stay. This detaches the whole subtree from its old position in
        // one statement.
        String s1 = "DELETE FROM FS_FILE_PATH FP0 WHERE EXISTS (\n" +
                " SELECT FP.* FROM FS_FILE_PATH FP\n" +
                " INNER JOIN FS_FILE_PATH FP1 ON FP1.D_ID = FP.D_ID\n" +
                " INNER JOIN FS_FILE_PATH FP2 ON FP2.A_ID = FP.A_ID\n" +
                " WHERE FP1.A_ID = #file_id#\n" +
                "   AND FP2.D_ID = #file_id#\n" +
                "   AND FP.A_ID = FP0.A_ID\n" +
                "   AND FP.D_ID = FP0.D_ID\n" +
                "   AND FP2.A_ID <> #file_id#)";
        // Adds the direct link from the new parent to the file, at depth 1.
        String s2 = "INSERT INTO FS_FILE_PATH(A_ID, D_ID, DEPTH)\n" +
                "VALUES(#parent_id#, #file_id#, 1)";
        // Pairs every ancestor of the parent (the parent itself included) with every entry of the
        // file's subtree, at depth FP1.DEPTH + FP2.DEPTH + 1. For example, with G above P and
        // child C under F: (G,F,2), (G,C,3) and (P,C,2). The pair (P,F,1) already exists from s2,
        // so NOT EXISTS skips it.
        String s3 = "INSERT INTO FS_FILE_PATH(A_ID, D_ID, DEPTH)\n" +
                "SELECT FP1.A_ID, FP2.D_ID, FP1.DEPTH + FP2.DEPTH + 1\n" +
                "FROM FS_FILE_PATH FP1\n" +
                "INNER JOIN FS_FILE_PATH FP2 ON 1 = 1\n" +
                "WHERE FP1.D_ID = #parent_id# AND FP2.A_ID = #file_id# " +
                " AND NOT EXISTS (SELECT A_ID, D_ID FROM FS_FILE_PATH FPX " +
                "   WHERE FPX.A_ID = FP1.A_ID AND FPX.D_ID = FP2.D_ID)";

        // The delete must come first. If it ran after the inserts, it would remove the new links
        // too, because they also join ancestors to the subtree.
        session.update(s1, pFileId);
        // With no parent, for a move to the root, the subtree keeps only its internal links and
        // becomes top level.
        if (pParentId != null) {
            session.update(s2, pFileId, pParentId);
            session.update(s3, pFileId, pParentId);
        }
    }

    /**
     * Get file object attributes from integer value.
     */
    private static Set<FileObjectAttr> attrs(long lattrs) {
        // Builds the set by testing each constant's value against the mask. A constant is included
        // when any of its bits is set, and a mask of 0 gives an empty set.
        Set<FileObjectAttr> attrs = EnumSet.noneOf(FileObjectAttr.class);
        for (FileObjectAttr attr : FileObjectAttr.values()) {
            // For example, with ATTRS 16, exactly the constants whose value shares a bit with 16
            // are added.
            if ((lattrs & attr.value()) != 0) {
                attrs.add(attr);
            }
        }

        return attrs;
    }

    /**
     * Get integer value that satisfy all attributes.
     */
    private static long attrs(Set<FileObjectAttr> attrs) {
        // A null set counts as no attributes, which is what the load, create and update calls bind
        // for it.
        if (attrs == null) {
            return 0;
        }

        // The result ORs every value in the set, so duplicate bits collapse and an empty set also
        // yields 0.
        long ret = 0;
        for (FileObjectAttr attr : attrs) {
            ret |= attr.value();
        }

        return ret;
    }
}
