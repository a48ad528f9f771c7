/*
 * Part of the Oracle JDBC driver stand-in (see OracleDriver), for the tests only: what Oracle has
 * and H2 lacks. SQL functions made in each stand-in database: BITAND on NUMBER values (H2's own
 * BITAND takes integers only; OracleDriver.translate renames calls to ORA_BITAND), EMPTY_BLOB()
 * and DBMS_LOB.GETLENGTH. And writing into a BLOB read from an updatable result set (truncate,
 * setBinaryStream, then updateBlob and updateRow), which H2's BLOBs refuse: such a result set hands
 * out an in-memory BLOB and stores its bytes on updateBlob. Oracle finds the row to update by its
 * ROWID; H2 needs the table's primary key in the select list, so it is appended to an updatable
 * SELECT.
 */
package oracle.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleSupport {

    private static final Pattern SELECT_FROM = Pattern.compile("(?is)^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)");

    private OracleSupport() {
    }

    /**
     * Makes the functions in a new stand-in database.
     */
    static void createFunctions(final Statement stmt) throws SQLException {
        final String cls = OracleSupport.class.getName();
        stmt.execute("CREATE ALIAS ORA_BITAND FOR \"" + cls + ".bitand\"");
        stmt.execute("CREATE ALIAS EMPTY_BLOB FOR \"" + cls + ".emptyBlob\"");
        stmt.execute("CREATE SCHEMA DBMS_LOB");
        stmt.execute("CREATE ALIAS DBMS_LOB.GETLENGTH FOR \"" + cls + ".getLength\"");
    }

    public static long bitand(final long a, final long b) {
        return a & b;
    }

    public static Blob emptyBlob() {
        return new MemoryBlob(new byte[0]);
    }

    public static Long getLength(final byte[] lob) {
        return lob == null ? null : Long.valueOf(lob.length);
    }

    /**
     * Appends the primary key columns of the selected table to an updatable SELECT.
     */
    static String addKeyColumns(final Connection conn, final String sql) throws SQLException {
        final Matcher m = SELECT_FROM.matcher(sql);
        if (!m.find()) {
            return sql;
        }
        final StringBuilder keys = new StringBuilder();
        try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, m.group(2).toUpperCase())) {
            while (rs.next()) {
                keys.append(", ").append(rs.getString("COLUMN_NAME"));
            }
        }
        return sql.substring(0, m.end(1)) + keys + sql.substring(m.end(1));
    }

    /**
     * Wraps an updatable result set: getBlob gives a writable BLOB, updateBlob stores its bytes.
     */
    static ResultSet updatable(final ResultSet target) {
        return (ResultSet) Proxy.newProxyInstance(OracleSupport.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getBlob")) {
                        final byte[] bytes = args[0] instanceof String ? target.getBytes((String) args[0])
                                : target.getBytes((Integer) args[0]);
                        return bytes == null ? null : new MemoryBlob(bytes);
                    }
                    if (method.getName().equals("updateBlob") && args.length == 2 && args[1] instanceof MemoryBlob) {
                        final byte[] bytes = ((MemoryBlob) args[1]).data;
                        if (args[0] instanceof String) {
                            target.updateBytes((String) args[0], bytes);
                        } else {
                            target.updateBytes((Integer) args[0], bytes);
                        }
                        return null;
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                });
    }

    /**
     * A BLOB held in memory; positions start at 1, as in every JDBC LOB.
     */
    static final class MemoryBlob implements Blob {
        private byte[] data;

        MemoryBlob(final byte[] data) {
            this.data = data;
        }

        @Override
        public long length() {
            return data.length;
        }

        @Override
        public byte[] getBytes(final long pos, final int length) throws SQLException {
            final int from = index(pos);
            return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
        }

        @Override
        public InputStream getBinaryStream() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public InputStream getBinaryStream(final long pos, final long length) throws SQLException {
            return new ByteArrayInputStream(getBytes(pos, (int) length));
        }

        @Override
        public long position(final byte[] pattern, final long start) throws SQLException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public long position(final Blob pattern, final long start) throws SQLException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public int setBytes(final long pos, final byte[] bytes) throws SQLException {
            return setBytes(pos, bytes, 0, bytes.length);
        }

        @Override
        public int setBytes(final long pos, final byte[] bytes, final int offset, final int len) throws SQLException {
            final int at = index(pos);
            if (at + len > data.length) {
                data = Arrays.copyOf(data, at + len);
            }
            System.arraycopy(bytes, offset, data, at, len);
            return len;
        }

        @Override
        public OutputStream setBinaryStream(final long pos) throws SQLException {
            index(pos);
            return new OutputStream() {
                private long next = pos;

                @Override
                public void write(final int b) throws java.io.IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                @Override
                public void write(final byte[] b, final int off, final int len) throws java.io.IOException {
                    try {
                        setBytes(next, b, off, len);
                    } catch (SQLException ex) {
                        throw new java.io.IOException(ex);
                    }
                    next += len;
                }
            };
        }

        @Override
        public void truncate(final long len) {
            data = Arrays.copyOf(data, (int) len);
        }

        /**
         * JDBC makes later calls on a freed Blob throw SQLException. Here free does nothing, and
         * the bytes stay readable and writable.
         */
        @Override
        public void free() {
        }

        private int index(final long pos) throws SQLException {
            if (pos < 1 || pos > data.length + 1L) {
                throw new SQLException("Invalid LOB position: " + pos);
            }
            return (int) (pos - 1);
        }
    }
}
