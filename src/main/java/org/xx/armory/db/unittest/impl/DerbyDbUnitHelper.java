/*
 * Moves table fixtures between XML streams and a JDBC database, keeping each table's column
 * metadata and its rows as strings in two insertion-ordered maps keyed by table name. loadMetaData
 * must run first for a table, since readXml, load, writeXml and queryRows look up its columns and
 * pass unknown names to Validators.invalidate. Rows are held as text: content turns each column
 * value into a string by its JDBC type, and parameter parses that string back when insertAll
 * writes the rows. Each database operation opens its own connection with autocommit off, commits
 * writes or rolls back reads, and closes its resources in finally. executeQuery and
 * executeQueryList run parameterized SELECTs and return raw Java objects.
 */
package org.xx.armory.db.unittest.impl;

import static org.apache.commons.lang3.StringUtils.join;
import static org.apache.commons.lang3.time.DateFormatUtils.format;
import static org.apache.commons.lang3.time.DateUtils.parseDate;
import static org.xx.armory.commons.MiscUtils.closeQuietly;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.DbUnitTableReader;
import org.xx.armory.db.unittest.DbUnitTableWriter;

/**
 * {@link DbUnitHelper}的Derby实现.
 */
public class DerbyDbUnitHelper
    implements DbUnitHelper {

  /** 日志工具 */
  private Log logger = LogFactory.getLog(DerbyDbUnitHelper.class);
  /** 数据源 */
  private final DataSource dataSource;
  /** 测试表 */
  private final Map<String, DbUnitHelper.Column[]> tables;
  /** 表内数据 */
  private final Map<String, DbUnitHelper.Row[]> tableRows;


  /**
   * 构造器.
   *
   * @param dataSource 数据源
   */
  public DerbyDbUnitHelper(DataSource dataSource) {
    this.dataSource = dataSource;
    // LinkedHashMap keeps the order in which tables were registered through loadMetaData;
    // insertAll inserts in that order and deletes in reverse, so registration order must put
    // parent tables before their children.
    this.tables = new LinkedHashMap<String, DbUnitHelper.Column[]>();
    this.tableRows = new LinkedHashMap<String, DbUnitHelper.Row[]>();
  }

  /**
   * 构造器.
   *
   * @param url Derby连接URL
   * @param user Derby用户名
   * @param password Derby密码
   */
  public DerbyDbUnitHelper(String url, String user, String password) {
    BasicDataSource dataSource = new BasicDataSource();
    // The embedded Derby driver class is set whatever URL is given, so the URL must be one that
    // driver accepts.
    dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
    dataSource.setUrl(url);
    dataSource.setUsername(user);
    dataSource.setPassword(password);
    this.dataSource = dataSource;
    this.tables = new LinkedHashMap<String, DbUnitHelper.Column[]>();
    this.tableRows = new LinkedHashMap<String, DbUnitHelper.Row[]>();
  }

  /**
   * 创建数据库.
   *
   * @param url 连接URL
   */
  public static void create(String url) {
    try {
      // Appending ";create=true" makes Derby create the database if it is absent; the connection
      // is only opened to trigger that and is closed at once, and a failure is logged rather than
      // thrown.
      DriverManager.getConnection(url + ";create=true").close();
    } catch (SQLException e) {
      LogFactory.getLog(DerbyDbUnitHelper.class).error(
          "Failed to create test db [" + url + "]", e);
    }
  }

  /**
   * 删除数据库.
   *
   * @param url 连接URL
   */
  public static void drop(String url) {
    try {
      // Derby reports a completed drop by throwing an SQLException with state 08006, so that state
      // is the success path and every other failure is logged rather than thrown.
      DriverManager.getConnection(url + ";drop=true");
    } catch (SQLException e) {
      if ("08006".equals(e.getSQLState())) {
        // DERBY 数据库已删除.
      } else {
        LogFactory.getLog(DerbyDbUnitHelper.class).error(
            "Failed to drop test db [" + url + "]", e);
      }
    }
  }

  /**
   * 执行DDL SQL
   *
   * @param sql SQL
   */
  public final void ddl(String sql) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    // Runs one statement on its own connection and commits it; an SQLException from execute or
    // commit propagates after the statement and connection are closed.
    logger.debug("DDL SQL: " + sql);
    try {
      conn = connection();
      stmt = conn.createStatement();
      stmt.execute(sql);
      conn.commit();
    } finally {
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * 创建连接.
   *
   * @return 连接
   */
  private final Connection connection()
      throws SQLException {
    Connection conn = this.dataSource.getConnection();
    // Autocommit is off so each caller decides to commit (writes) or roll back (reads) before
    // closing; every method here ends its transaction explicitly.
    conn.setAutoCommit(false);
    return conn;
  }

  /**
   * 创建INSERT SQL.
   *
   * @param tableName 表名
   * @param columnNames 列名
   *
   * @return INSERT SQL
   */
  private String insertSql(String tableName, String[] columnNames) {
    StringBuilder sb = new StringBuilder();
    // The table name goes in unquoted while each column name is double-quoted, e.g. table T with
    // columns A and B gives INSERT INTO T ("A","B") VALUES (?,?).
    sb.append("INSERT INTO " + tableName + " (");
    for (int i = 0; i < columnNames.length; i++) {
      // Quoted identifiers are matched case-sensitively, so the names must be exactly as the table
      // metadata reported them.
      sb.append("\"" + columnNames[i] + "\"");
      if (i < columnNames.length - 1) {
        sb.append(",");
      }
    }
    sb.append(") VALUES (");
    // One placeholder per column, in the same order, so parameter index i + 1 in insert lines up
    // with columnNames[i].
    for (int i = 0; i < columnNames.length; i++) {
      sb.append("?");
      if (i < columnNames.length - 1) {
        sb.append(",");
      }
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * 创建CLEAN SQL.
   *
   * @param tableName 表名
   *
   * @return CLEAN SQL
   */
  private String cleanSql(String tableName) {
    return "DELETE FROM " + tableName;
  }

  /**
   * 创建SELECT SQL.
   *
   * @param tableName 表名
   * @param pred 条件, 空白时查询全表
   *
   * @return SELECT SQL
   */
  private String selectSql(String tableName, String pred) {
    String sql = "SELECT * FROM " + tableName;
    // The predicate arrives already trimmed from queryRows; "ID > 3" gives SELECT * FROM T WHERE
    // ID > 3, while an empty string selects the whole table.
    return pred.isEmpty() ? sql : sql + " WHERE " + pred;
  }

  /**
   * 生成表的元数据.
   *
   * @return 表的各列元数据
   */
  private final DbUnitHelper.Column[] metaData(String tableName)
      throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      conn = connection();
      stmt = conn.createStatement();
      stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
      stmt.setFetchSize(1);
      // The always-false condition returns no rows but still yields result set metadata for every
      // column, in table order.
      rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 0 = 1");
      ResultSetMetaData meta = rs.getMetaData();
      int columnCount = meta.getColumnCount();
      DbUnitHelper.Column[] ret = new DbUnitHelper.Column[columnCount];
      for (int i = 0; i < columnCount; i++) {
        // JDBC metadata is 1-based, hence i + 1 when filling the 0-based array.
        ret[i] = new DbUnitHelper.Column(meta.getColumnName(i + 1),
                                         meta.getColumnType(i + 1));
      }
      // The query only reads, so the transaction is rolled back before the connection is closed.
      conn.rollback();
      return ret;
    } finally {
      closeQuietly(rs);
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * 查询数据.
   *
   * @return 查询出的数据
   */
  private final DbUnitHelper.Row[] queryRows(String tableName, String pred)
      throws SQLException {
    DbUnitHelper.Column[] columns = tables.get(tableName);
    // Only tables registered through loadMetaData can be queried; for an unknown name
    // Validators.invalidate is called and null is returned if that call returns normally.
    if (columns == null) {
      Validators.invalidate(tableName, "tableName");
      return null;
    }
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      conn = connection();
      stmt = conn.createStatement();
      stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
      // A fetch size of zero leaves row batching to the driver.
      stmt.setFetchSize(0);
      rs = stmt.executeQuery(selectSql(tableName, pred.trim()));
      List<DbUnitHelper.Row> rowList = new ArrayList<DbUnitHelper.Row>();
      while (rs.next()) {
        String[] values = new String[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < values.length; i++) {
          // Values are converted using the cached metadata by position, relying on SELECT *
          // returning columns in table order; if the table changed after loadMetaData the
          // positions or types may no longer match.
          values[i] = content(rs, i + 1, columns[i].getType());
        }
        rowList.add(new DbUnitHelper.Row(values));
      }
      // Read-only transaction, so it is rolled back rather than committed.
      conn.rollback();
      return rowList.toArray(new DbUnitHelper.Row[0]);
    } finally {
      closeQuietly(rs);
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * 设置INSERT SQL对应的参数.
   *
   * @param stmt PREPARED STATEMENT
   * @param index 值位置
   * @param type 值类型
   * @param value 值
   *
   * @throws SQLException 设置参数出错时
   * @throws ParseException 当无法转换值时
   */
  private static final void parameter(PreparedStatement stmt,
                                      int index, int type, String value)
      throws SQLException, ParseException {
    // An empty string is the null marker in both directions: content writes SQL NULL as "", and
    // here "" (or a missing value) becomes setNull. A genuine empty string therefore cannot round-trip.
    if (value == null || value.length() == 0) {
      // A missing value is bound as SQL NULL with the column's own JDBC type.
      stmt.setNull(index, type);
    } else {
      switch (type) {
        case Types.BIT:
        case Types.BOOLEAN:
          // Only the exact strings "true" and "1" give true; "TRUE", "yes" or "0" all bind false.
          stmt.setBoolean(index, "true".equals(value) || "1".equals(value));
          break;
        case Types.TINYINT:
          stmt.setByte(index, Byte.parseByte(value));
          break;
        case Types.SMALLINT:
          stmt.setShort(index, Short.parseShort(value));
          break;
        case Types.INTEGER:
          stmt.setInt(index, Integer.parseInt(value));
          break;
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
          // BIGINT is parsed as BigDecimal, the same type content uses when reading it, so its
          // text round-trips without overflow concerns.
          stmt.setBigDecimal(index, new BigDecimal(value));
          break;
        case Types.FLOAT:
          stmt.setFloat(index, Float.parseFloat(value));
          break;
        case Types.REAL:
        case Types.DOUBLE:
          stmt.setDouble(index, Double.parseDouble(value));
          break;
        case Types.CHAR:
          stmt.setString(index, value);
          break;
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
          stmt.setString(index, value);
          break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
          // Binary column text is Base64, the same encoding content produces, so dumped bytes can
          // be inserted again.
          stmt.setBytes(index, Base64.decodeBase64(value));
          break;
        case Types.DATE:
          // Dates must match yyyy-MM-dd exactly; a mismatch throws ParseException, which insert
          // turns into an SQLException.
          stmt.setDate(index, new Date(
              parseDate(value, new String[] {"yyyy-MM-dd"}).getTime()));
          break;
        case Types.TIME:
          stmt.setTime(index, new Time(
              parseDate(value, new String[] {"HH:mm:ss"}).getTime()));
          break;
        case Types.TIMESTAMP:
          stmt.setTimestamp(index, new Timestamp(
              parseDate(value, new String[] {"yyyy-MM-dd HH:mm:ss"}).getTime()));
          break;
        // 不支持的类型
        case Types.ARRAY:
          stmt.setArray(index, null);
          break;
        case Types.CLOB:
        case Types.NCLOB:
        default:
          // 以 VARCHAR 形式存储
          stmt.setString(index, value);
          break;
      }
    }
  }

  /**
   * 获取数据表中指定列指定索引的值.
   *
   * @param rs 结果集
   * @param index 索引
   * @param type 类型
   *
   * @return 值
   */
  private final String content(ResultSet rs, int index, int type)
      throws SQLException {
    // Each branch reads the typed value first and then checks wasNull, because primitive getters
    // return 0 or false for SQL NULL; a NULL always comes back as an empty string.
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN:
        boolean blValue = rs.getBoolean(index);
        // Booleans are written as "true" or "false", which parameter reads back correctly.
        return rs.wasNull() ? "" : (blValue ? "true" : "false");
      case Types.TINYINT:
        byte btValue = rs.getByte(index);
        return rs.wasNull() ? "" : String.valueOf(btValue);
      case Types.SMALLINT:
        short shValue = rs.getShort(index);
        return rs.wasNull() ? "" : String.valueOf(shValue);
      case Types.INTEGER:
        int intValue = rs.getInt(index);
        return rs.wasNull() ? "" : String.valueOf(intValue);
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.BIGINT:
        BigDecimal biValue = rs.getBigDecimal(index);
        // BIGINT, NUMERIC and DECIMAL all come back as BigDecimal.toString, e.g. 12.50 stays
        // "12.50".
        return rs.wasNull() ? "" : biValue.toString();
      case Types.FLOAT:
        double flValue = rs.getFloat(index);
        return rs.wasNull() ? "" : String.valueOf(flValue);
      case Types.REAL:
      case Types.DOUBLE:
        double dbValue = rs.getDouble(index);
        return rs.wasNull() ? "" : String.valueOf(dbValue);
      case Types.CHAR:
        String chValue = rs.getString(index);
        return rs.wasNull() ? "" : chValue;
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
        String sValue = rs.getString(index);
        return rs.wasNull() ? "" : sValue;
      case Types.DATE:
        Date dateValue = rs.getDate(index);
        // Date, time and timestamp patterns are the same ones parameter parses with, so a dumped
        // value can be inserted unchanged.
        return rs.wasNull() ? "" : format(dateValue, "yyyy-MM-dd");
      case Types.TIME:
        Time timeValue = rs.getTime(index);
        return rs.wasNull() ? "" : format(timeValue, "HH:mm:ss");
      case Types.TIMESTAMP:
        Timestamp tsValue = rs.getTimestamp(index);
        return rs.wasNull() ? "" : format(tsValue, "yyyy-MM-dd HH:mm:ss");
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        byte[] byValue = rs.getBytes(index);
        // Bytes are encoded as Base64 text so binary data fits in the string row model.
        return rs.wasNull() ? "" : Base64.encodeBase64String(byValue);
      case Types.ARRAY:
        java.sql.Array aryValue = rs.getArray(index);
        // Array elements are joined with commas, e.g. an array of 1 and 2 becomes "1,2".
        return rs.wasNull() ? "" : join((Object[]) aryValue.getArray(), ',');
      case Types.CLOB:
      case Types.NCLOB:
      default:
        Object objValue = rs.getObject(index);
        // CLOB, NCLOB and any other type fall back to getObject and String.valueOf.
        return rs.wasNull() ? "" : String.valueOf(objValue);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXml(String tableName, InputStream stream)
      throws XMLStreamException {
    // Rows can only be read for a table whose metadata is loaded, since values are placed by the
    // metadata column positions.
    DbUnitHelper.Column[] columns = tables.get(tableName);
    if (columns == null) {
      Validators.invalidate(tableName, "tableName");
      return;
    }
    // Each XML row is a map from column name to text; each entry is matched to metadata columns
    // case-insensitively, so key "id" fills column ID, unmatched keys are dropped, and columns
    // absent from the XML stay null, which insert binds as NULL.
    DbUnitHelper.Row[] rows =
        DbUnitTableReader.read(tableName, stream).parallelStream()
            .map(row -> {
              String[] values = new String[columns.length];
              for (Map.Entry<String, String> item : row.entrySet()) {
                for (int j = 0; j < columns.length; j++) {
                  if (columns[j].getName().equalsIgnoreCase(item.getKey())) {
                    values[j] = item.getValue();
                  }
                }
              }
              return new DbUnitHelper.Row(values);
            }).toArray(DbUnitHelper.Row[]::new);
    logger.debug("Read " + rows.length + " row(s) for " + tableName);
    // Replaces any rows previously read or loaded for this table.
    this.tableRows.put(tableName, rows);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadMetaData(String tableName)
      throws SQLException {
    // Registers the table; the order of these calls sets insert order and reverse delete order in
    // insertAll and clearAll.
    this.tables.put(tableName, metaData(tableName));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load(String tableName)
      throws SQLException {
    // Replaces the held rows with the table's current content, which writeXml can then dump.
    this.tableRows.put(tableName, queryRows(tableName, ""));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load(String tableName, String pred)
      throws SQLException {
    // The predicate is appended as a raw WHERE clause after trimming; blank means all rows.
    this.tableRows.put(tableName, queryRows(tableName, pred));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeXml(String tableName, OutputStream stream)
      throws SQLException, XMLStreamException, FactoryConfigurationError {
    DbUnitHelper.Column[] columns = this.tables.get(tableName);
    if (columns == null) {
      Validators.invalidate(tableName, "tableName");
      return;
    }
    // The rows passed on are whatever readXml or load last stored, or null if neither has run for
    // this table.
    DbUnitTableWriter.write(tableName, columns, this.tableRows.get(tableName),
                            stream);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void insertAll(boolean clean)
      throws SQLException {
    // With clean set, tables are emptied in reverse registration order, each in its own
    // transaction, then filled in forward order; registering PARENT then CHILD deletes CHILD,
    // PARENT and inserts PARENT, CHILD.
    String[] tableNames = this.tables.keySet().toArray(new String[0]);
    if (clean) {
      for (int i = tableNames.length - 1; i >= 0; i--) {
        clear(tableNames[i]);
      }
    }
    for (int i = 0; i < tableNames.length; i++) {
      String tableName = tableNames[i];
      DbUnitHelper.Column[] columns = this.tables.get(tableName);
      // A table with metadata but no stored rows yields null here, and insert then inserts nothing
      // for it.
      DbUnitHelper.Row[] rows = this.tableRows.get(tableName);
      insert(tableName, columns, rows);
    }
  }

  /**
   * 插入数据.
   *
   * @param tableName 表名
   * @param columns 字段
   * @param rows 数据
   *
   * @throws SQLException 对于点任何SQL访问发生的差错
   */
  private void insert(String tableName, DbUnitHelper.Column[] columns,
                      DbUnitHelper.Row[] rows)
      throws SQLException {
    Connection conn = null;
    PreparedStatement stmt = null;
    // Every metadata column is listed in the INSERT, so each row supplies a value per column.
    String sql = insertSql(tableName,
                           Stream.of(columns).map(column -> column.getName())
                                 .toArray(String[]::new));
    logger.debug("INSERT SQL: " + sql);
    try {
      conn = connection();
      stmt = conn.prepareStatement(sql);
      // With no stored rows nothing is executed, though the empty transaction is still committed.
      if (rows != null) {
        for (DbUnitHelper.Row row : rows) {
          for (int i = 0; i < columns.length; i++) {
            // Rows must hold at least as many values as the table has columns; a null value is
            // inserted as NULL.
            String value = row.get(i);
            try {
              parameter(stmt, i + 1, columns[i].getType(), value);
            } catch (ParseException ex) {
              // A parse failure becomes an SQLException naming the 1-based parameter and the
              // offending text; throwing skips the commit below.
              throw new SQLException(
                  "cannot create parameter[" + (i + 1) + "] of: " + value, ex);
            }
          }
          stmt.executeUpdate();
        }
        logger.debug("Inserted " + rows.length + " row(s) into " + tableName);
      }
      // All rows of one table are committed together in a single transaction.
      conn.commit();
    } finally {
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * 清理表内数据.
   *
   * @param tableName 表名
   *
   * @throws SQLException 对于点任何SQL访问发生的差错
   */
  private void clear(String tableName)
      throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = connection();
      stmt = conn.createStatement();
      // Each table is emptied and committed separately, so a failure on a later table leaves
      // earlier ones already cleared.
      int deleted = stmt.executeUpdate(cleanSql(tableName));
      logger.debug("Deleted " + deleted + " row(s) from " + tableName);
      conn.commit();
    } finally {
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * 清除所有表内数据.
   *
   * @throws SQLException 对于点任何SQL访问发生的差错
   */
  @Override
  public void clearAll()
      throws SQLException {
    // Unlike the clean step of insertAll, all tables are emptied here in one transaction.
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = connection();
      stmt = conn.createStatement();
      // Tables are deleted in reverse load order within one transaction, child tables first.
      String[] tableNames = this.tables.keySet().toArray(new String[0]);
      for (int i = tableNames.length - 1; i >= 0; i--) {
        stmt.executeUpdate(cleanSql(tableNames[i]));
      }
      conn.commit();
    } finally {
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object[] executeQuery(String sql, Object... parameters)
      throws SQLException {
    // Returns only the first row, or null when there is none; further rows are still read by
    // executeQueryList and then discarded.
    List<Object[]> rows = executeQueryList(sql, parameters);
    if (rows == null) {
      return null;
    }
    if (rows.size() == 0) {
      return null;
    }
    return rows.get(0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Object[]> executeQueryList(String sql, Object... parameters)
      throws SQLException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = connection();
      stmt = conn.prepareStatement(sql);
      // 设置prepared statement参数
      for (int i = 0; i < parameters.length; i++) {
        Object parameter = parameters[i];
        if (parameter == null) {
          // A null cannot be bound without a SQL type, so null parameters are rejected before the
          // query runs.
          throw new NullPointerException("Parameters[" + i + "] is null");
        }
        if (parameter instanceof Integer) {
          stmt.setInt(i + 1, (Integer) parameter);
        } else if (parameter instanceof Long) {
          // Long values are bound as BigDecimal, e.g. 42L binds as 42.
          stmt.setBigDecimal(i + 1, BigDecimal.valueOf((Long) parameter));
        } else if (parameter instanceof BigDecimal) {
          stmt.setBigDecimal(i + 1, (BigDecimal) parameter);
        } else if (parameter instanceof BigInteger) {
          stmt.setBigDecimal(i + 1, new BigDecimal((BigInteger) parameter));
        } else if (parameter instanceof Byte) {
          stmt.setByte(i + 1, (Byte) parameter);
        } else if (parameter instanceof Short) {
          stmt.setShort(i + 1, (Short) parameter);
        } else if (parameter instanceof Double) {
          stmt.setDouble(i + 1, (Double) parameter);
        } else if (parameter instanceof Float) {
          stmt.setFloat(i + 1, (Float) parameter);
        } else {
          // Any other type, such as Boolean, String or a date, is bound as its String.valueOf
          // text.
          stmt.setString(i + 1, String.valueOf(parameter));
        }
      }
      // 执行查询SQL获得结果集
      rs = stmt.executeQuery();
      ResultSetMetaData rsMeta = rs.getMetaData();
      int columnCount = rsMeta.getColumnCount();
      List<Object[]> ret = new ArrayList<Object[]>();
      while (rs.next()) {
        Object[] row = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
          // The column type from the metadata decides how each value is read, checked again for
          // every row.
          int ctype = rsMeta.getColumnType(i + 1);
          if (ctype == Types.TIMESTAMP) {
            // Date, time and timestamp columns are returned as java.util.Date, a SQL NULL as null.
            row[i] = date(rs.getTimestamp(i + 1));
          } else if (ctype == Types.DATE) {
            row[i] = date(rs.getDate(i + 1));
          } else if (ctype == Types.TIME) {
            row[i] = date(rs.getTime(i + 1));
          } else if (ctype == Types.BLOB || ctype == Types.BINARY) {
            // byte[]因为其特殊性被这样处理.
            Blob blob = rs.getBlob(i + 1);
            if (blob == null) {
              continue;
            }
            try {
              // Blob positions are 1-based, and the length is cast to int, so the whole content is
              // copied into one array.
              row[i] = blob.getBytes(1, (int) blob.length());
            } finally {
              // free runs in finally so the blob's resources are released even if getBytes fails.
              blob.free();
            }
          } else {
            row[i] = rs.getObject(i + 1);
          }
        }
        ret.add(row);
      }
      // The query only reads, so its transaction is rolled back before closing.
      conn.rollback();
      return ret;
    } finally {
      closeQuietly(rs);
      closeQuietly(stmt);
      closeQuietly(conn);
    }
  }

  /**
   * 转换为java.util.Date, SQL NULL时为null.
   */
  private static java.util.Date date(java.util.Date value) {
    // Copies only the millisecond time into a plain java.util.Date, so a Timestamp's extra
    // nanoseconds are not kept.
    return value == null ? null : new java.util.Date(value.getTime());
  }

  /**
   * Runs one load from the command line: sets up basic log4j console logging, registers one table,
   * reads its rows from an XML file, then clears and inserts.
   */
  public static void main(String[] args)
      throws Exception {
    BasicConfigurator.configure();
    DbUnitHelper dbUnit =
        new DerbyDbUnitHelper("jdbc:oracle:thin:@localhost:1521:orcl",
                              "dbuser", "password");
    InputStream is = FileUtils.openInputStream(new File("D:\\chpay_bank.xml"));
    // Metadata must be loaded before readXml, which looks up the table's columns.
    dbUnit.loadMetaData("CHPAY_BANK");
    dbUnit.readXml("CHPAY_BANK", is);
    // Passing true empties the registered table before inserting the rows read from XML.
    dbUnit.insertAll(true);
  }
}
