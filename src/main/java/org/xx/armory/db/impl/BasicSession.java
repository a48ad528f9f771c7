/*
 * Runs SQL for callers over one connection and maps the results to Java values. Each execution
 * method resolves its parameters, rewrites named placeholders with prepareSQL, logs the text,
 * prepares a statement, binds values through prepareStatement and addParameter, then executes.
 * When a call passes no parameters, the method uses the list built up with addParameter, and every
 * execution method clears that list in its finally block. The connection comes from a
 * session-owned transaction or from the factory. update with a key name keeps the generated key in
 * lastRowId. close shuts the local transaction and deregisters the session from the factory.
 */
package org.xx.armory.db.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.Transaction;

/**
 * 基于数据库连接工厂的会话对象。
 */
final class BasicSession implements Session {
    // #id#：这是用于SQL语句的参数名称的正则表达；
    // $id$：这是用于参数名称作为SQL语句的文本拼接的正则表达；
    private static final Pattern PARAMETER_PLACEHOLDER = Pattern.compile("(\\#([a-zA-Z_][a-zA-Z0-9_]*)\\#)|(\\$([a-zA-Z_][a-zA-Z0-9_]*)\\$)",
            Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL);

    // 数据库连接工厂。
    private BasicSessionFactory factory;
    /**
     * Only commit reads this flag: a read-only session never commits its local transaction.
     */
    private boolean readonly;
    /**
     * Stays null when the factory uses scoped transactions, and then getConnection asks the
     * factory instead. shutdown sets it back to null, so commit after close does nothing.
     */
    private Transaction localTransaction; // 会话内部事务
    /**
     * Copied from the factory at construction and read here only through isUsingGMT.
     */
    private boolean usingGMT; // 是否在操作中采用格林尼治时区
    /**
     * Written only by update(sql, autoKey, ...). Other calls leave it unchanged, so it keeps the
     * last generated key until the next keyed update.
     */
    private Object lastRowId; // 最后一处理的行ID，被生成键都存储在这里
    /**
     * Fallback parameters for the next execution, used only when the call itself passes none.
     * Every execution method clears the list in its finally block, whether the statement succeeded
     * or failed.
     */
    private List<Parameter> parameters;
    /**
     * A value of 0 means "not set". Only query(...) reads startRowIndex and maximumRows, and only
     * query(...) resets them. queryRow and the other calls neither use nor reset them, so values
     * set before those calls carry over to the next query.
     */
    private int startRowIndex = 0;
    private int maximumRows = 0;
    /**
     * Unlike the paging fields, this one persists across calls. A value of 0 leaves the driver's
     * default fetch size in place.
     */
    private int fetchSize = 0;

    /**
     * Instance logger used for transaction messages. The static log method obtains its own logger
     * because it has no instance.
     */
    private final Log logger = LogFactory.getLog(BasicSession.class);

    /**
     * 基础的数据库会话对象。
     *
     * @param factory  基础的数据库连接工厂。
     *                 在此指定的{@code factory}不需要在关闭时被关闭。
     * @param readonly 是否只读模式。
     * @throws SQLException 无法创建连接。
     */
    BasicSession(BasicSessionFactory factory, boolean readonly) throws SQLException {
        // The factory is required because it supplies connections and settings and receives the
        // session again in close.
        Validators.notNull(factory, "factory");
        this.factory = factory;
        this.readonly = readonly;
        // With scoped transactions the session owns no transaction and borrows connections from
        // the factory. Otherwise it opens a BasicTransaction on a factory connection right away,
        // which is why the constructor can throw SQLException.
        this.localTransaction = factory.isScopedTransaction() ? null :
                new BasicTransaction(factory.getConnection(), false);
        this.usingGMT = factory.isUsingGMT();
        this.lastRowId = null;
        this.parameters = new ArrayList<Parameter>();
    }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    public boolean isUsingGMT() {
        return usingGMT;
    }

    /**
     * Every statement is prepared on the connection from this method, so all of them share the
     * local transaction when one exists.
     */
    private Connection getConnection() throws SQLException {
        return null == localTransaction ? factory.getConnection() : localTransaction.getConnection();
    }

    private Object getLastRowId() {
        return lastRowId;
    }

    /**
     * Appends without checking for duplicate names. getParameterByName returns the first
     * case-insensitive match, so an earlier parameter with the same name shadows a later one.
     */
    @Override
    public Session addParameter(Parameter parameter) {
        parameters.add(parameter);
        return this;
    }

    @Override
    public Session clearParameters() {
        parameters.clear();
        return this;
    }

    /**
     * Consumed by the next query(...) call, where it gives the number of leading rows to skip.
     */
    @Override
    public Session setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
        return this;
    }

    @Override
    public Session setMaximumRows(int maximumRows) {
        this.maximumRows = maximumRows;
        return this;
    }

    @Override
    public Session setFetchSize(int fetchSize) {
        // Negative sizes are rejected. The value is applied only by query(...); queryRow and both
        // queryScalar methods always use a fetch size of 1.
        Validators.greaterThanOrEqual(fetchSize, "fetchSize", 0);
        this.fetchSize = fetchSize;
        return this;
    }

    @Override
    public <T> List<T> query(String sql, Mapper<T> mapper, Parameter... parameters) {
        // Passes zeros so that the session-level paging values, if any, apply.
        return query(sql, mapper, 0, 0, parameters);
    }

    @Override
    public <T> List<T> query(String sql, Mapper<T> mapper, int startRowIndex, int maximumRows, Parameter... parameters) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Because 0 means "use the session value", an explicit 0 cannot override a non-zero
        // startRowIndex or maximumRows set on the session.
        if (startRowIndex == 0) {
            startRowIndex = this.startRowIndex;
        }
        if (maximumRows == 0) {
            maximumRows = this.maximumRows;
        }
        // The fallback applies only when no parameters are passed. Passing even one explicit
        // parameter ignores the whole accumulated list, which is still cleared in the finally
        // block.
        if (null == parameters || parameters.length == 0) {
            parameters = this.parameters.toArray(new Parameter[0]);
        }
        try {
            // pair.left is the SQL with ? marks and inlined $name$ text; pair.right holds the
            // bound parameters in the order of the ? marks.
            ImmutablePair<String, Parameter[]> pair = prepareSQL(sql, parameters);
            log(pair.left, pair.right);
            stmt = getConnection().prepareStatement(pair.left);
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            if (fetchSize > 0) {
                stmt.setFetchSize(fetchSize);
            }
            prepareStatement(stmt, pair.right);
            rs = stmt.executeQuery();
            int i;
            ResultSetMetaData rsMeta = rs.getMetaData();
            List<T> ret = new ArrayList<T>();
            i = 0;
            // Skips rows by advancing the cursor startRowIndex times and ignores the result of
            // next(). With startRowIndex 2, next() runs while i is 0 and 1, so two rows are
            // skipped. If fewer rows exist, the loop below simply finds none.
            while (i++ < startRowIndex) {
                rs.next();
            }
            i = 0;
            T ele;
            // One row view wraps the live cursor and is reused for every row. The mapper must read
            // values during execute, because the view returns whatever the cursor currently points
            // at.
            DbRow row = new InnerDbRow(rs, rsMeta);
            // rs.next() runs before the limit test, and i is incremented before the mapper runs.
            // With maximumRows 2, rows are mapped while i is 0 and 1; on the third pass i is 2 and
            // the loop stops. Rows for which the mapper returns null are dropped but still count
            // toward the limit. maximumRows 0 means no limit.
            while (rs.next() && (0 == maximumRows || i++ < maximumRows)) { // 输出每一行。
                ele = mapper.execute(row);
                if (null != ele) {
                    ret.add(ele);
                }
            }
            return ret;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
            // The paging values reset even on failure, so they never leak into a later query.
            this.startRowIndex = 0;
            this.maximumRows = 0;
            this.parameters.clear();
        }
    }

    @Override
    public <T> T queryRow(String sql, Mapper<T> mapper, Parameter... parameters) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (null == parameters || parameters.length == 0) {
            parameters = this.parameters.toArray(new Parameter[0]);
        }
        try {
            ImmutablePair<String, Parameter[]> pair = prepareSQL(sql, parameters);
            log(pair.left, pair.right);
            stmt = getConnection().prepareStatement(pair.left);
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            stmt.setFetchSize(1);
            prepareStatement(stmt, pair.right);
            rs = stmt.executeQuery();
            ResultSetMetaData rsMeta = rs.getMetaData();
            T ret;
            DbRow row = new InnerDbRow(rs, rsMeta);
            if (rs.next()) {
                ret = mapper.execute(row);
            } else {
                ret = null;
            }
            return ret;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
            this.parameters.clear();
        }
    }

    @Override
    public Object queryScalar(String sql, Parameter... parameters) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (null == parameters || parameters.length == 0) {
            parameters = this.parameters.toArray(new Parameter[0]);
        }
        try {
            ImmutablePair<String, Parameter[]> pair = prepareSQL(sql, parameters);
            log(pair.left, pair.right);
            stmt = getConnection().prepareStatement(pair.left);
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            stmt.setFetchSize(1);
            prepareStatement(stmt, pair.right);
            rs = stmt.executeQuery();
            rs.getMetaData();
            Object ret;
            if (rs.next()) {
                ret = rs.getObject(1);
            } else {
                ret = null;
            }
            return ret;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
            this.parameters.clear();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T queryScalar(Class<T> clazz, String sql, Parameter... parameters) {
        Validators.notNull(clazz, "clazz");
        if (null == parameters || parameters.length == 0) {
            parameters = this.parameters.toArray(new Parameter[0]);
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ImmutablePair<String, Parameter[]> pair = prepareSQL(sql, parameters);
            log(pair.left, pair.right);
            stmt = getConnection().prepareStatement(pair.left);
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            stmt.setFetchSize(1);
            prepareStatement(stmt, pair.right);
            rs = stmt.executeQuery();
            rs.getMetaData();
            if (!rs.next()) {
                return null;
            }
            // Primitive getters return 0 for SQL NULL, and wasNull is not checked in these numeric
            // branches, so a NULL value comes back as 0 rather than null.
            if (clazz == Integer.class) {
                return clazz.cast(rs.getInt(1));
            } else if (clazz == Long.class) {
                return clazz.cast(rs.getLong(1));
            } else if (clazz == BigInteger.class) {
                // The value is read as a long first and then wrapped as a BigInteger.
                return clazz.cast(BigInteger.valueOf(rs.getLong(1)));
            } else if (clazz == Double.class) {
                return clazz.cast(rs.getDouble(1));
            } else if (clazz == Float.class) {
                return clazz.cast(rs.getFloat(1));
            } else if (clazz == Short.class) {
                return clazz.cast(rs.getShort(1));
            } else if (clazz == Byte.class) {
                return clazz.cast(rs.getByte(1));
            } else if (clazz == BigDecimal.class) {
                return clazz.cast(rs.getBigDecimal(1));
            } else if (clazz == Number.class) {
                // A request for plain Number is served as a BigDecimal.
                return clazz.cast(rs.getBigDecimal(1));
            } else if (clazz == Date.class) {
                // Returns the Timestamp itself, which is a subclass of Date, or null for SQL NULL.
                Timestamp ts = rs.getTimestamp(1);
                return (ts != null ? clazz.cast(ts) : null);
            } else if (clazz == Boolean.class) {
                // True only when the column read as a long is positive: 0, negative values and SQL
                // NULL all give false.
                return clazz.cast(rs.getLong(1) > 0);
            } else if (clazz == byte[].class) {
                return clazz.cast(rs.getBytes(1));
            } else if (clazz == String.class) {
                // Here wasNull is checked, so SQL NULL gives null. A Clob is read in full and
                // freed; any other value is converted with toString.
                Object rt = rs.getObject(1);
                if (rs.wasNull()) {
                    return null;
                }
                if (rt instanceof Clob) {
                    return clazz.cast(clobToString((Clob) rt));
                }
                return null == rt ? null : clazz.cast(rt.toString());
            } else {
                // Any other class is cast from getObject, which throws ClassCastException if the
                // driver returns a different type.
                return clazz.cast(rs.getObject(1));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
            this.parameters.clear();
        }
    }

    @Override
    public int update(String sql, Parameter... parameters) {
        PreparedStatement stmt = null;
        if (null == parameters || parameters.length == 0) {
            parameters = this.parameters.toArray(new Parameter[0]);
        }
        try {
            ImmutablePair<String, Parameter[]> pair = prepareSQL(sql, parameters);
            log(pair.left, pair.right);
            stmt = getConnection().prepareStatement(pair.left, Statement.NO_GENERATED_KEYS);
            prepareStatement(stmt, pair.right);
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(stmt);
            this.parameters.clear();
        }
    }

    @Override
    public int update(String sql, String autoKey, Parameter... parameters) {
        PreparedStatement stmt = null;
        if (null == parameters || parameters.length == 0) {
            parameters = this.parameters.toArray(new Parameter[0]);
        }
        try {
            ImmutablePair<String, Parameter[]> pair = prepareSQL(sql, parameters);
            log(pair.left, pair.right);
            if ("*".equals(autoKey)) { // 代表数据库自动生成的键。
                stmt = getConnection().prepareStatement(pair.left, Statement.RETURN_GENERATED_KEYS);
            } else {
                stmt = getConnection().prepareStatement(pair.left, new String[]{autoKey});
            }
            prepareStatement(stmt, pair.right);
            int ret = stmt.executeUpdate();
            lastRowId = getGeneratedKey(stmt, autoKey);
            return ret;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(stmt);
            this.parameters.clear();
        }
    }

    @Override
    public int updateProc(String proc, Parameter... parameters) {
        CallableStatement stmt = null;
        if (null == parameters || parameters.length == 0) {
            parameters = this.parameters.toArray(new Parameter[0]);
        }
        try {
            ImmutablePair<String, Parameter[]> pair = prepareSQL("{ " + proc + " }", parameters);
            log(pair.left, pair.right);
            stmt = getConnection().prepareCall(pair.left);
            prepareStatement(stmt, pair.right);
            stmt.execute();
            retrieveOutParameters(stmt, pair.right);
            return stmt.getUpdateCount();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(stmt);
            this.parameters.clear();
        }
    }

    @Override
    public void commit() {
        if (null == localTransaction || isReadonly()) {
            return;
        }
        try {
            localTransaction.commit();
            if (logger.isDebugEnabled()) {
                logger.debug("commit transaction.");
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * Closes the transaction only if it is AutoCloseable, discarding any error. Setting the field
     * to null afterwards makes a later commit a no-op.
     */
    private void shutdown() {
        if (null != localTransaction && (localTransaction instanceof AutoCloseable)) {
            MiscUtils.closeQuietly((AutoCloseable) localTransaction);
        }
        localTransaction = null;
    }

    @Override
    public <T> T getLastRowId(Class<? extends T> clazz) {
        return clazz.cast(getLastRowId());
    }

    /**
     * isDone is read before shutdown because afterwards the transaction is gone. The rollback
     * debug message is written only when the transaction was not done. factory.remove runs even
     * when there was no local transaction.
     */
    @Override
    public void close() {
        if (null != localTransaction) {
            boolean done = localTransaction.isDone();
            shutdown();
            if (!done && logger.isDebugEnabled()) {
                logger.debug("rollback transaction.");
            }
        }
        factory.remove(this);
    }

    /**
     * 准备SQL用的预编译语句。
     *
     * @param stmt       PreparedStatement数据对象。
     * @param parameters 参数数组。
     */
    private void prepareStatement(PreparedStatement stmt, Parameter[] parameters) {
        // clearParameters discards any earlier bindings first. Values bind at 1-based positions in
        // array order, so the array must be the one from prepareSQL, whose order matches the ?
        // marks.
        Validators.notNull(stmt, "stmt");
        int i;
        try {
            stmt.clearParameters();
            Parameter parameter;
            for (i = 0; i < parameters.length; i++) {
                parameter = parameters[i];
                assert parameter != null;
                addParameter(stmt, i + 1, parameter);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * 准备SQL。
     *
     * @param sql        待处理的SQL文本。
     * @param parameters 参数数组。
     * @return {@code <sql, parameters>}。
     */
    private ImmutablePair<String, Parameter[]> prepareSQL(String sql, Parameter[] parameters) {
        // Replaces each #name# with ? and collects its parameter, and pastes the value of each
        // $name$ straight into the text. For "select * from $t$ where id = #id# and name like
        // #n#", with t = "users" and n a pattern parameter, the result is "select * from users
        // where id = ? and name like ? ESCAPE '\'" with [id, n]. A name used twice appears twice
        // in the list. An unknown name throws DbException.
        Validators.notBlank(sql, "sql");
        if (null == parameters) {
            parameters = new Parameter[0];
        }
        int pos;
        StringBuilder sqlBuilder = new StringBuilder();
        Matcher matcher = PARAMETER_PLACEHOLDER.matcher(sql);
        pos = 0;
        String hashName, dollarName;
        List<Parameter> plist = new ArrayList<Parameter>();
        while (matcher.find()) {
            // Copies the literal SQL between the previous placeholder and this one.
            if (pos < matcher.start()) {
                sqlBuilder.append(sql.substring(pos, matcher.start()));
            }
            // Moves past the placeholder so that the next copy, or the trailing copy, starts after
            // it.
            pos = matcher.end();
            hashName = matcher.group(2);
            dollarName = matcher.group(4);
            if (hashName != null && !hashName.isEmpty()) {
                sqlBuilder.append("?");
                Parameter parameter = getParameterByName(hashName, parameters);
                if (null != parameter) {
                    plist.add(parameter);
                    // A pattern parameter gets a backslash ESCAPE clause right after its ? mark,
                    // so backslashes in its value escape LIKE wildcards.
                    if (parameter instanceof BasicParameter && ((BasicParameter) parameter).isPattern()) {
                        sqlBuilder.append(" ESCAPE '\\'");
                    }
                } else {
                    throw new DbException("unkonwn parameter \"" + hashName + "\"");
                }
            } else if (dollarName != null && !dollarName.isEmpty()) {
                Parameter parameter = getParameterByName(dollarName, parameters);
                if (null != parameter) {
                    // The value is appended as text through StringBuilder.append(Object), so a
                    // null value becomes the word null in the SQL.
                    sqlBuilder.append(parameter.getValue());
                } else {
                    throw new DbException("unkonwn parameter \"" + dollarName + "\"");
                }
            } else {
                // Both identifier groups need at least one character, and one alternative always
                // matches, so this branch can fire only if the pattern is changed.
                assert false : String.format("matcher: \"%s\" <--> \"%s\".", sql, matcher.group());
            }
        }
        // Appends the text after the last placeholder, or the whole SQL when there were no
        // placeholders.
        if (pos < sql.length()) {
            sqlBuilder.append(sql.substring(pos));
        }
        return ImmutablePair.of(sqlBuilder.toString(), plist.toArray(new Parameter[0]));
    }

    /**
     * 添加参数。
     *
     * @param stmt      预编译的语句。
     * @param idx       参数的游标位置。
     * @param parameter 参数对象。
     * @throws SQLException
     */
    private void addParameter(PreparedStatement stmt, int idx, Parameter parameter) throws SQLException {
        // The SQL type is worked out first because both the OUT registration and the null bindings
        // below need it.
        Object value = parameter.getValue();
        ParameterType pType = parameter.getParameterType();
        int sqlType = toSqlType(pType);
        Set<ParameterDirection> pDir = parameter.getDirections();
        // On a plain PreparedStatement an OUT parameter only triggers a warning and is skipped
        // entirely, even if it is also IN. On a CallableStatement it is registered and then falls
        // through to the value binding below, so IN/OUT parameters also send their input.
        if (pDir.contains(ParameterDirection.OUT)) {
            if (!(stmt instanceof CallableStatement)) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Statement does not support out parameter[" + idx + "]");
                }
                return;
            }
            ((CallableStatement) stmt).registerOutParameter(idx, sqlType);
            if (idx == 0) {
                return;
            }
        }
        // Every type binds SQL NULL with its mapped SQL type when the value is null.
        switch (pType) {
            case STRING:
                if (null == value) {
                    stmt.setNull(idx, sqlType);
                    break;
                }
                stmt.setString(idx, String.valueOf(value));
                break;
            case INTEGER:
                if (null == value) {
                    stmt.setNull(idx, sqlType);
                    break;
                } else if (value instanceof Number) {
                    stmt.setLong(idx, ((Number) value).longValue());
                } else {
                    stmt.setLong(idx, NumberUtils.toLong(String.valueOf(value)));
                    break;
                }
                break;
            case DECIMAL:
                if (null == value) {
                    stmt.setNull(idx, sqlType);
                    break;
                } else if (value instanceof BigDecimal) {
                    stmt.setBigDecimal(idx, (BigDecimal) value);
                } else if (value instanceof BigInteger) {
                    stmt.setBigDecimal(idx, new BigDecimal((BigInteger) value));
                } else {
                    stmt.setBigDecimal(idx, new BigDecimal(String.valueOf(value)));
                    break;
                }
                break;
            case DATETIME:
            case START_DATE:
            case START_MONTH:
            case START_YEAR:
            case END_DATE:
            case END_MONTH:
            case END_YEAR:
                if (null == value) {
                    stmt.setNull(idx, sqlType);
                    break;
                }
                // Every date type becomes a Timestamp. toTimestamp also moves the range types to
                // the start or end of their day, month or year.
                stmt.setTimestamp(idx, toTimestamp(value, pType));
                break;
            case DOUBLE:
                if (null == value) {
                    stmt.setNull(idx, sqlType);
                    break;
                }
                stmt.setDouble(idx, NumberUtils.toDouble(String.valueOf(value)));
                break;
            // Booleans are stored as the decimal 1 or 0, which matches the BIGINT type from
            // toSqlType. A Number counts as true when its intValue is non-zero, so 0.5 binds 0.
            // Strings go through BooleanUtils.toBoolean, which accepts words such as "true", "yes"
            // and "on" regardless of case.
            case BOOLEAN:
                if (null == value) {
                    stmt.setNull(idx, sqlType);
                    break;
                } else if (value instanceof Number) {
                    stmt.setBigDecimal(idx, ((Number) value).intValue() != 0 ? BigDecimal.ONE : BigDecimal.ZERO);
                } else if (value instanceof Boolean) {
                    stmt.setBigDecimal(idx, (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO);
                } else { // String
                    stmt.setBigDecimal(idx, BooleanUtils.toBoolean(String.valueOf(value)) ? BigDecimal.ONE : BigDecimal.ZERO);
                }
                break;
            case BINARY:
                if (value == null) {
                    stmt.setNull(idx, sqlType);
                    break;
                }
                // The value must be a byte[]; it is streamed to the driver as a blob.
                stmt.setBlob(idx, new ByteArrayInputStream((byte[]) parameter.getValue()));
                break;
            default:
                Validators.invalidate(parameter, "parameter");
                break;
        }
    }

    /**
     * 从给予的参数列表中按照给定的名称获取参数对象。
     *
     * @param pname      参数名称。
     * @param parameters 参数列表。
     * @return 参数对象。
     */
    private static Parameter getParameterByName(String pname, Parameter[] parameters) {
        // Matching ignores case, skips null entries, and returns the first match, or null when
        // there is none.
        if (null == parameters || parameters.length == 0) {
            return null;
        }
        for (Parameter parameter : parameters) {
            if (parameter != null && pname.equalsIgnoreCase(parameter.getName())) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * 获取输出参数。
     *
     * @param stmt       PreparedStatement数据对象。
     * @param parameters 按占位符顺序排列的参数数组。
     * @throws SQLException
     */
    private static void retrieveOutParameters(CallableStatement stmt, Parameter[] parameters) throws SQLException {
        // The array follows placeholder order, so index i + 1 is the position the OUT parameter
        // was registered at in addParameter.
        if (null == parameters || parameters.length == 0) {
            return;
        }
        Parameter parameter;
        for (int i = 0; i < parameters.length; i++) {
            parameter = parameters[i];
            if (!parameter.getDirections().contains(ParameterDirection.OUT)) {
                continue;
            }
            switch (parameter.getParameterType()) {
                case INTEGER:
                    // Integer OUT values are read as BigDecimal so that SQL NULL can become null;
                    // otherwise the value is narrowed with longValue.
                    BigDecimal iv = stmt.getBigDecimal(i + 1);
                    parameter.setValue(null == iv ? null : iv.longValue());
                    break;
                case DOUBLE:
                case DECIMAL:
                    BigDecimal dv = stmt.getBigDecimal(i + 1);
                    // DECIMAL keeps the BigDecimal, while DOUBLE is converted with doubleValue.
                    parameter.setValue((null == dv ? null : (parameter.getParameterType() == ParameterType.DECIMAL ?
                            dv : dv.doubleValue())));
                    break;
                case STRING:
                    parameter.setValue(stmt.getString(i + 1));
                    break;
                case DATETIME:
                case START_DATE:
                case START_MONTH:
                case START_YEAR:
                case END_DATE:
                case END_MONTH:
                case END_YEAR:
                    parameter.setValue(stmt.getTimestamp(i + 1));
                    break;
                case BOOLEAN:
                    BigDecimal bv = stmt.getBigDecimal(i + 1);
                    // Mirrors the 1/0 binding: any non-zero value reads back as true.
                    parameter.setValue(null == bv ? null : (bv.intValue() != 0));
                    break;
                case BINARY:
                    Blob bbv = stmt.getBlob(i + 1);
                    // Blob 的字节位置从 1 开始。
                    parameter.setValue(bbv.getBytes(1, (int) bbv.length()));
                    break;
                default:
                    Validators.invalidate(parameter, "parameter");
                    break;
            }
        }
    }

    /**
     * 将ParameterType转型为java.sql.Types。
     *
     * @param pType ParameterType对象。
     * @return java.sql.Types。
     */
    private static int toSqlType(ParameterType pType) {
        // BOOLEAN maps to BIGINT because booleans are bound as 1 or 0. All seven date variants map
        // to TIMESTAMP.
        switch (pType) {
            case STRING:
                return Types.VARCHAR;
            case INTEGER:
                return Types.BIGINT;
            case DECIMAL:
                return Types.DECIMAL;
            case DATETIME:
            case START_DATE:
            case START_MONTH:
            case START_YEAR:
            case END_DATE:
            case END_MONTH:
            case END_YEAR:
                return Types.TIMESTAMP;
            case DOUBLE:
                return Types.DOUBLE;
            case BOOLEAN:
                return Types.BIGINT;
            case BINARY:
                return Types.BINARY;
            default:
                Validators.invalidate(pType, "pType");
                return 0;
        }
    }

    /**
     * 将指定的参数对象{@code value}转换为{@link java.sql.Timestamp}。
     *
     * @param value 参数对象。
     * @param pType 参数类型。
     * @return timestamp
     */
    private static Timestamp toTimestamp(Object value, ParameterType pType) {
        // The value is first turned into a Date: Date is used directly, Calendar through getTime,
        // Number through Converter.toDate, and anything else by parsing its string form. If that
        // yields null, null is returned. DATETIME keeps the exact instant. The range types are
        // moved to the default time zone and then snapped to a boundary.
        assert value != null;
        Date d;
        if (value instanceof Date) {
            d = (Date) value;
        } else if (value instanceof Calendar) {
            d = ((Calendar) value).getTime();
        } else if (value instanceof Number) {
            d = Converter.toDate((Number) value);
        } else {
            d = Converter.parseDate(String.valueOf(value));
        }
        if (null == d) {
            return null;
        } else if (pType == ParameterType.DATETIME) {
            return new Timestamp(d.getTime());
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        if (!c.getTimeZone().equals(TimeZone.getDefault())) {
            c = DateTimeUtils.toLocal(c);
        }
        switch (pType) {
            case DATETIME:
                // Cannot be reached, because DATETIME already returned above.
                throw new IllegalStateException("type cannot be " + pType);
            case START_DATE:
                c = DateTimeUtils.copy(c, -1, -1, -1, 0, 0, 0);
                break;
            case START_MONTH:
                // START_MONTH and START_YEAR pass day 1, and START_YEAR also passes month 0, which
                // is January in Calendar numbering; all start variants set the time to 00:00:00.
                c = DateTimeUtils.copy(c, -1, -1, 1, 0, 0, 0);
                break;
            case START_YEAR:
                c = DateTimeUtils.copy(c, -1, 0, 1, 0, 0, 0);
                break;
            case END_DATE:
                // The end variants set the time to 23:59:59.999. END_MONTH takes the day from
                // daysOfMonth of the calendar's own year and month; END_YEAR passes month 11 and
                // day 31, which is December 31.
                c = DateTimeUtils.copy(c, -1, -1, -1, 23, 59, 59, 999);
                break;
            case END_MONTH:
                c = DateTimeUtils.copy(c, -1, -1, DateTimeUtils.daysOfMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH)),
                        23, 59, 59, 999);
                break;
            case END_YEAR:
                c = DateTimeUtils.copy(c, -1, 11, 31, 23, 59, 59, 999);
                break;
            default:
                Validators.invalidate(pType, "pType");
                break;
        }
        return new Timestamp(c.getTime().getTime());
    }

    /**
     * 将当前行数据映射为对象数组。
     *
     * @param rs     结果集对象。
     * @param rsMeta 结果集的元数据对象。
     * @return 对象数组。
     * @throws SQLException
     */
    private static Object[] mapRow(ResultSet rs, ResultSetMetaData rsMeta) throws SQLException {
        // Builds one array entry per column from the column's JDBC type. Decimals become
        // BigDecimal, floating types double, integer and bit types long, and DATE or TIMESTAMP a
        // Calendar. Binary and CLOB columns become byte arrays, and every other type a string.
        Validators.notNull(rs, "rs");
        Validators.notNull(rsMeta, "rsMeta");
        int colCount = rsMeta.getColumnCount();
        Object[] row = new Object[colCount];
        Object value;
        for (int i = 1; i <= colCount; i++) {
            int colType = rsMeta.getColumnType(i);
            switch (colType) {
                case Types.DECIMAL:
                    value = rs.getBigDecimal(i);
                    break;
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    value = rs.getDouble(i);
                    break;
                case Types.BIT:
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.BOOLEAN:
                    value = rs.getLong(i);
                    break;
                case Types.DATE:
                case Types.TIMESTAMP: {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date(rs.getTimestamp(i).getTime())); // stamp to date.
                    value = c;
                    break;
                }
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BLOB:
                case Types.CLOB:
                    value = rs.getBytes(i);
                    break;
                default: // 默认将所有其它类型转为字符串。
                    value = rs.getString(i);
                    break;
            }
            // The wasNull check is needed because getLong and getDouble return 0 for SQL NULL;
            // without it NULL would be stored as 0.
            row[i - 1] = rs.wasNull() ? null : value;
        }
        return row;
    }

    /**
     * 获取数据库引擎自动生成的键。
     *
     * @param stmt    数据库编译语句对象。
     * @param autoKey 生成键的名称。
     * @return 生成的键。
     * @throws SQLException
     */
    private static Object getGeneratedKey(Statement stmt, String autoKey) throws SQLException {
        // A null or empty autoKey skips the lookup. All generated-key rows are read, and the first
        // column of the last one is kept, so a multi-row insert yields the final key. A driver
        // that does not support generated keys yields null instead of an error.
        Object ret = null;
        if (null == autoKey || autoKey.isEmpty()) {
            return null;
        }
        try (ResultSet rs = stmt.getGeneratedKeys()) {
            if (null != rs) {
                while (rs.next()) {
                    ret = rs.getObject(1);
                }
            }
        } catch (SQLFeatureNotSupportedException e) {
            // do nothing.
        }
        return ret;
    }

    /**
     * 安静模式的关闭可关闭对象。
     *
     * @param c 可关闭的对象。
     */
    private static void closeQuietly(AutoCloseable c) {
        // Accepts null and discards any exception from close, so cleanup in finally blocks cannot
        // replace the exception that is already propagating.
        if (null == c) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // do nothing.
        }
    }

    /**
     * 将{@link java.sql.Clob}转换为字符串并且释放其持有的数据库资源。
     *
     * @param clob {@link java.sql.Clob}对象。
     * @return 字符串内容。
     */
    private static String clobToString(Clob clob) {
        // Reads the whole character stream into a string. The clob is freed in finally even when
        // reading fails, and read failures are rethrown as DbException.
        if (null == clob) {
            return null;
        }
        try {
            return MiscUtils.readString(clob.getCharacterStream());
        } catch (SQLException | IOException e) {
            throw new DbException(e);
        } finally {
            if (clob != null) {
                try {
                    clob.free();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 记录诊断日志。
     *
     * @param sql        sql语句。
     * @param parameters 参数数组。
     */
    static void log(String sql, Parameter[] parameters) {
        // Static so that it needs no session, which is why it fetches its own logger. The message
        // is built only when debug logging is on. Parameter numbers in the message start at 0,
        // while JDBC positions start at 1, and null entries are left out.
        Log logger = LogFactory.getLog(BasicSession.class);
        if (logger.isDebugEnabled()) {
            StringBuilder message = new StringBuilder();
            message.append("\n");
            message.append(String.format("text: %s", sql));
            if (parameters.length > 0) {
                message.append("\n");
            }
            Parameter param;
            for (int i = 0; i < parameters.length; i++) {
                param = parameters[i];
                if (null == param) {
                    continue;
                }
                message.append(String.format("parameter: %d, %s", i, param));
                if (i < parameters.length - 1) {
                    message.append("\n");
                }
            }
            logger.debug(String.format("execute sql: %s", message.toString()));
        }
    }

    /**
     * Database row.
     */
    private static final class InnerDbRow implements DbRow {
        /**
         * A view over the current row of a live cursor, valid only while the cursor stays on that
         * row and the result set is open. Indexes start at 0 and are shifted to JDBC's 1-based
         * columns. An index at or past the column count returns null instead of failing.
         */
        private final ResultSet rs;
        private final ResultSetMetaData rsMeta;
        private final int columnCount;

        public InnerDbRow(ResultSet rs, ResultSetMetaData rsMeta) {
            Validators.notNull(rs, "rs");
            this.rs = rs;
            this.rsMeta = rsMeta;
            try {
                // The column count is read once here, so each index check below needs no further
                // metadata call.
                this.columnCount = this.rsMeta.getColumnCount();
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public String getString(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // CLOB 列通过字符流读取。
                if (rsMeta.getColumnType(index + 1) == Types.CLOB) {
                    Clob clob = rs.getClob(index + 1);
                    return rs.wasNull() ? null : clobToString(clob);
                }
                String str = rs.getString(index + 1);
                return rs.wasNull() ? null : str;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public Integer getInteger(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // wasNull turns the 0 that getInt returns for SQL NULL into null. The getters
                // below use the same check for their own zero or false defaults.
                int i = rs.getInt(index + 1);
                return rs.wasNull() ? null : i;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public Long getLong(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                long l = rs.getLong(index + 1);
                return rs.wasNull() ? null : l;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public BigDecimal getDecimal(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                BigDecimal b = rs.getBigDecimal(index + 1);
                return rs.wasNull() ? null : b;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public Double getDouble(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                double d = rs.getDouble(index + 1);
                return rs.wasNull() ? null : d;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public Date getDateTime(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                Date d = rs.getTimestamp(index + 1);
                return rs.wasNull() ? null : d;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public Boolean getBoolean(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // Uses the driver's getBoolean conversion, not the positive-value rule that
                // queryScalar applies to Boolean.
                boolean b = rs.getBoolean(index + 1);
                return rs.wasNull() ? null : b;
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public byte[] getBinary(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // No wasNull check is needed, because JDBC's getBytes already returns null for SQL
                // NULL.
                return rs.getBytes(index + 1);
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        @Override
        public Object getObject(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                return rs.getObject(index + 1);
            } catch (SQLException e) {
                throw new DbException(e);
            }
        }

        /**
         * Returns the column count read in the constructor; valid indexes run from 0 to this value
         * minus 1.
         */
        @Override
        public int length() {
            return columnCount;
        }
    }
}
