/*
 * Stand-in for the Oracle JDBC driver, for the tests and the example web application (through the
 * library's test-jar; no Oracle server can be had on a build machine). It takes jdbc:oracle: URLs and hands each connection to an in-memory H2 database in
 * Oracle mode, one database per SID for the life of the JVM. The first connection to a SID loads
 * the project's schema (src/main/resources/org/xx/armory/oracle-schema.sql). Oracle SQL that H2
 * does not run is rewritten to H2 SQL in translate(String); functions and BLOB writing that H2
 * lacks are in OracleSupport.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:oracle:";

    private static final String SCHEMA = "classpath:/org/xx/armory/oracle-schema.sql";

    /** The SID (or service name) ends the URL: ...@host:port:SID or ...@//host:port/SERVICE. */
    private static final Pattern SID = Pattern.compile("[:/]([^:/@]+)$");

    private static final Pattern CREATE_SEQUENCE = Pattern.compile("(?i)\\s*CREATE\\s+SEQUENCE\\b");

    private static final Pattern SEQUENCE_MAXVALUE = Pattern.compile("(?i)\\bMAXVALUE\\s+(\\d+)");

    /** H2's BITAND takes no NUMBER values: calls go to OracleSupport.bitand. */
    private static final Pattern BITAND = Pattern.compile("(?i)\\bBITAND\\s*\\(");

    /** SIDs whose database holds the schema. */
    private static final Set<String> LOADED = new HashSet<>();

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Matcher m = SID.matcher(url);
        if (!m.find()) {
            throw new SQLException("no SID in " + url);
        }
        final String sid = m.group(1).toLowerCase();

        final Connection conn = org.h2.Driver.load()
                .connect("jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        synchronized (LOADED) {
            if (!LOADED.contains(sid)) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("RUNSCRIPT FROM '" + SCHEMA + "'");
                    OracleSupport.createFunctions(stmt);
                }
                LOADED.add(sid);
            }
        }
        return wrap(Connection.class, conn, null);
    }

    /**
     * Rewrites the Oracle SQL that H2 does not run; any other text is returned unchanged.
     */
    static String translate(final String sql) {
        if (CREATE_SEQUENCE.matcher(sql).lookingAt()) {
            // H2 knows no NOORDER, and its sequence values are longs: a larger MAXVALUE (Oracle's
            // default is 28 nines) means no maximum.
            final Matcher m = SEQUENCE_MAXVALUE.matcher(sql.replaceAll("(?i)\\bNOORDER\\b", ""));
            final StringBuffer sb = new StringBuffer();
            while (m.find()) {
                final boolean tooLarge = new BigInteger(m.group(1)).compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0;
                m.appendReplacement(sb, tooLarge ? "NOMAXVALUE" : m.group());
            }
            m.appendTail(sb);
            return sb.toString();
        }
        return BITAND.matcher(sql).replaceAll("ORA_BITAND(");
    }

    /**
     * Wraps a connection or statement so that the SQL text handed to it passes through
     * {@link #translate(String)}; statements made by a wrapped connection are wrapped too.
     */
    private static <T> T wrap(final Class<T> type, final T target, final Connection owner) {
        final InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && takesSql(method)) {
                args[0] = translate((String) args[0]);
                // Oracle updates a row of an updatable result set by its ROWID, H2 by its key.
                if (owner == null && args.length == 3 && Integer.valueOf(ResultSet.CONCUR_UPDATABLE).equals(args[2])) {
                    args[0] = OracleSupport.addKeyColumns((Connection) target, (String) args[0]);
                }
            }
            if (owner != null && method.getName().equals("getConnection") && method.getParameterCount() == 0) {
                return owner;
            }
            final Object ret;
            try {
                ret = method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
            if (ret instanceof Statement && type == Connection.class) {
                return wrapStatement((Statement) ret, (Connection) proxy);
            }
            if (ret instanceof ResultSet && ((ResultSet) ret).getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
                return OracleSupport.updatable((ResultSet) ret);
            }
            return ret;
        };
        return type.cast(Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, handler));
    }

    private static Statement wrapStatement(final Statement stmt, final Connection owner) {
        // The returned interface matches what was made: Statement, PreparedStatement or
        // CallableStatement.
        for (final Class<?> type : new Class<?>[] { java.sql.CallableStatement.class,
                java.sql.PreparedStatement.class }) {
            if (type.isInstance(stmt)) {
                return (Statement) wrapAs(type, stmt, owner);
            }
        }
        return wrap(Statement.class, stmt, owner);
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrapAs(final Class<T> type, final Object target, final Connection owner) {
        return wrap(type, (T) target, owner);
    }

    private static boolean takesSql(final Method method) {
        final String name = method.getName();
        return name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")
                || name.equals("nativeSQL");
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
