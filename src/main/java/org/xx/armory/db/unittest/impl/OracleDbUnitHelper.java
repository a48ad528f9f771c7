/*
 * Copies table contents between a database and DbUnit-style XML for tests, and resets sequences.
 * Column names and JDBC types for each table are read first with loadMetaData, which also fixes
 * the table order. readXml or load then fill a row cache for that table, and writeXml or insertAll
 * consume it. Every value travels as a string: content renders a result-set cell to text and
 * parameter parses text back into a typed bind value, with the empty string standing for SQL NULL
 * in both directions. Each public operation opens its own non-autocommit connection and ends it
 * with a commit or a rollback.
 */
package org.xx.armory.db.unittest.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.DbUnitTableReader;
import org.xx.armory.db.unittest.DbUnitTableWriter;

/**
 * Implements DbUnitHelper with driver settings and sequence DDL written for Oracle; readXml, load
 * and writeXml accept a table only after its columns are in the tables map.
 */
public class OracleDbUnitHelper implements DbUnitHelper {
	private Log                logger = LogFactory.getLog(OracleDbUnitHelper.class);
	private final DataSource               dataSource;
	/**
	 * Column metadata per table. Insertion order is load order, which insertAll follows for
	 * inserts and reverses for deletes, so parent tables should be loaded before their children.
	 */
	private final Map<String, Column[]>    tables;
	/**
	 * Cached rows per table, replaced whole by each readXml or load call; the values in a row sit
	 * in the same positions as the table's columns.
	 */
	private final Map<String, Row[]>       tableRows;
	
	public OracleDbUnitHelper(DataSource dataSource) {
		Validators.notNull(dataSource, "dataSource");
		this.dataSource = dataSource;
		this.tables     = new java.util.LinkedHashMap<String, Column[]>();
		this.tableRows  = new java.util.LinkedHashMap<String, Row[]>();
	}
	/**
	 * Builds its own data source for the Oracle driver; url and user are checked with a name for
	 * the error message.
	 */
	public OracleDbUnitHelper(String url, String user, String password) {
		org.xx.armory.db.impl.BasicDataSource dataSource = 
			new org.xx.armory.db.impl.BasicDataSource();
		dataSource.setDriverClassName("oracle.jdbc.driver.OracleDriver");
		dataSource.setUrl(Validators.checkString(url, "url"));
		dataSource.setUsername(Validators.checkString(user, "user"));
		dataSource.setPassword(Validators.checkString(password));
		this.dataSource = dataSource;
		this.tables     = new java.util.LinkedHashMap<String, Column[]>();
		this.tableRows  = new java.util.LinkedHashMap<String, Row[]>();
	}
	
	/**
	 * Autocommit is switched off so each caller decides the outcome: readers roll back, and
	 * writers commit once after all their statements.
	 */
	private final Connection connection() throws SQLException {
		Connection conn = dataSource.getConnection();
		conn.setAutoCommit(false);
		return conn;
	}
	
	/**
	 * Produces one placeholder per column, e.g. table T with columns ID and NAME gives INSERT INTO
	 * T ("ID","NAME") VALUES (?,?). Column names are double-quoted, so they must match the stored
	 * case exactly, while the table name goes in unquoted.
	 */
	private String insertSql(
		final String tableName, final String[] columnNames) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO " + tableName + " (");
		for (int p = 0; p < columnNames.length; p++) {
			sb.append("\"" + columnNames[p] + "\"");
			if (p < columnNames.length - 1) sb.append(",");
		}
		sb.append(") VALUES (");
		for (int p = 0; p < columnNames.length; p++) {
			sb.append("?");
			if (p < columnNames.length - 1) sb.append(",");
		}
		sb.append(")");
		return sb.toString();
	}
	
	private String cleanSql(
		final String tableName) {
		return "DELETE FROM " + tableName;
	}
	
	/**
	 * An empty predicate (the caller trims it first) means no WHERE clause; ("T", "ID > 3") gives
	 * SELECT * FROM T WHERE ID > 3, with the predicate pasted in as is.
	 */
	private String selectSql(
		final String tableName, final String pred) {
		String sql = "SELECT * FROM " + tableName;
		return pred.isEmpty() ? sql : sql + " WHERE " + pred;
	}
	
	/**
	 * Returns the table's columns in result-set order with their java.sql.Types codes, without
	 * fetching any row.
	 */
	private final Column[] metaData(final String tableName) throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = this.connection();
			stmt = conn.createStatement();
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			stmt.setFetchSize(1);
			
			// An always-false predicate yields the column metadata without any rows.
			rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 0 = 1");
			
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			Column[] ret = new Column[columnCount];
			for (int p = 0; p < columnCount; p++)
				ret[p] = new Column(meta.getColumnName(p + 1), meta.getColumnType(p + 1));
			
			// Nothing was changed, so the read transaction is rolled back before the connection is
			// closed.
			conn.rollback();
			return ret;
		} finally {
			MiscUtils.closeQuietly(rs);
			MiscUtils.closeQuietly(stmt);
			MiscUtils.closeQuietly(conn);
		}
	}

	/**
	 * Reads rows of a table whose metadata is already loaded, turning each cell into text with
	 * content and the cached column type for that position; an unknown table goes to
	 * Validators.invalidate.
	 */
	private final Row[] queryRows(final String tableName, final String pred) throws SQLException {
		final Column[] columns = this.tables.get(tableName);
		if (columns == null) {
			Validators.invalidate(tableName, "tableName");
			return null;
		}
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = this.connection();
			stmt = conn.createStatement();
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			stmt.setFetchSize(0);
			
			rs = stmt.executeQuery(this.selectSql(tableName, pred.trim()));
			
			List<Row> rowList = new java.util.ArrayList<Row>();
			while (rs.next()) {
				// The value count comes from this result set while types are looked up by position
				// in the cached columns, so the two must line up, as they do for SELECT * on the
				// same table.
				String[] values = new String[rs.getMetaData().getColumnCount()];
				for (int p = 0; p < values.length; p++)
					values[p] = this.content(rs, p + 1, columns[p].getType());
				
				rowList.add(new Row(values));
			}
			
			// Read-only work, so the transaction is rolled back; an empty table yields an empty
			// array, not null.
			conn.rollback();
			return rowList.toArray(new Row[0]);
		} finally {
			MiscUtils.closeQuietly(rs);
			MiscUtils.closeQuietly(stmt);
			MiscUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Binds one text value as a typed parameter, the inverse of content. Bad numbers throw
	 * NumberFormatException and bad dates ParseException, which insert wraps with the parameter
	 * index.
	 */
	private static final void parameter(
		final PreparedStatement stmt, final int columnIndex, final int columnType, final String columnValue) 
		throws SQLException, ParseException {
		// Both null and "" become SQL NULL, so an empty string cannot be stored into a text column
		// this way.
		if (columnValue == null || columnValue.length() == 0) {
			stmt.setNull(columnIndex, columnType);
			return;
		}
		switch (columnType) {
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				stmt.setString(columnIndex, columnValue); break;
			case Types.CHAR:
				stmt.setString(columnIndex, columnValue); break;
			case Types.TINYINT:
				stmt.setByte(columnIndex, Byte.parseByte(columnValue)); break;
			case Types.SMALLINT:
				stmt.setShort(columnIndex, Short.parseShort(columnValue)); break;
			case Types.INTEGER:
				stmt.setInt(columnIndex, Integer.parseInt(columnValue)); break;
			case Types.BIT:
			case Types.BOOLEAN:
				// Only "true" and "1" bind as true; any other non-empty text, such as "yes" or
				// "TRUE", binds as false.
				stmt.setBoolean(columnIndex, "true".equals(columnValue) || "1".equals(columnValue)); break;
			case Types.FLOAT:
				stmt.setFloat(columnIndex, Float.parseFloat(columnValue)); break;
			case Types.REAL:
			case Types.DOUBLE:
				stmt.setDouble(columnIndex, Double.parseDouble(columnValue)); break;
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
				// BIGINT also goes through BigDecimal, so "12.50" binds as 12.50 with its scale
				// kept, and large values are not limited to long range.
				stmt.setBigDecimal(columnIndex, new BigDecimal(columnValue)); break;
			case Types.DATE:
				stmt.setDate(
					columnIndex, new java.sql.Date(DateUtils.parseDate(columnValue, 
						new String[] {"yyyy-MM-dd"}).getTime())); 
				break;
			case Types.TIME:
				stmt.setTime(
					columnIndex, new java.sql.Time(DateUtils.parseDate(columnValue, 
						new String[] {"HH:mm:ss"}).getTime())); 
				break;
			case Types.TIMESTAMP:
				// Accepts either a bare date or a date with seconds; the bare form binds as
				// midnight in the default time zone.
				stmt.setTimestamp(
					columnIndex, new java.sql.Timestamp(DateUtils.parseDate(columnValue, 
						new String[] {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"}).getTime())); 
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				// Binary columns are carried as Base64 text and decoded here; content does the
				// matching encoding.
				stmt.setBytes(columnIndex, Base64.decodeBase64(columnValue));
				break;
			case Types.ARRAY:
				stmt.setArray(columnIndex, null); /* Arrays are always bound as null. */ break;
			default:
				stmt.setString(columnIndex, columnValue); break;
		}
	}
	
	/**
	 * Renders one cell as text. SQL NULL is detected with wasNull after the getter and becomes "",
	 * which parameter turns back into NULL.
	 */
	private final String content(final ResultSet rs, final int columnIndex, final int columnType) throws SQLException {
		switch (columnType) {
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.NVARCHAR:
				String sValue = rs.getString(columnIndex);
				return rs.wasNull() ? "" : sValue;
			case java.sql.Types.CHAR:
				String chValue = rs.getString(columnIndex);
				return rs.wasNull() ? "" : chValue;
			case java.sql.Types.TINYINT :
				byte btValue = rs.getByte(columnIndex);
				return rs.wasNull() ? "" : String.valueOf(btValue);
			case java.sql.Types.SMALLINT :
				short shValue = rs.getShort(columnIndex);
				return rs.wasNull() ? "" : String.valueOf(shValue);
			case java.sql.Types.INTEGER :
				int intValue = rs.getInt(columnIndex);
				return rs.wasNull() ? "" : String.valueOf(intValue);
			case java.sql.Types.BIT :
			case java.sql.Types.BOOLEAN :
				boolean blValue = rs.getBoolean(columnIndex);
				return rs.wasNull() ? "" : (blValue ? "true" : "false");
			case java.sql.Types.FLOAT :
				// The float is widened to double before formatting, so a stored 0.1f renders as
				// 0.10000000149011612; parseFloat on that text gives back the same float.
				double flValue = rs.getFloat(columnIndex);
				return rs.wasNull() ? "" : String.valueOf(flValue);
			case java.sql.Types.REAL :
			case java.sql.Types.DOUBLE :
				double dbValue = rs.getDouble(columnIndex);
				return rs.wasNull() ? "" : String.valueOf(dbValue);
			case java.sql.Types.BIGINT :
			case java.sql.Types.NUMERIC :
			case java.sql.Types.DECIMAL :
				BigDecimal biValue = rs.getBigDecimal(columnIndex);
				return rs.wasNull() ? "" : biValue.toString();
			case java.sql.Types.DATE :
				java.sql.Date dateValue = rs.getDate(columnIndex);
				// Formatted in the default time zone, matching how parameter parses the same
				// pattern.
				return rs.wasNull() ? "" : DateFormatUtils.format(dateValue, "yyyy-MM-dd");
			case java.sql.Types.TIME :
				java.sql.Time timeValue = rs.getTime(columnIndex);
				return rs.wasNull() ? "" : DateFormatUtils.format(timeValue, "HH:mm:ss");
			case java.sql.Types.TIMESTAMP :
				java.sql.Timestamp tsValue = rs.getTimestamp(columnIndex);
				// Sub-second parts of the timestamp are dropped by this pattern.
				return rs.wasNull() ? "" : DateFormatUtils.format(tsValue, "yyyy-MM-dd HH:mm:ss");
			case java.sql.Types.BINARY :
			case java.sql.Types.VARBINARY :
			case java.sql.Types.LONGVARBINARY :
			case java.sql.Types.BLOB :
				byte[] byValue = rs.getBytes(columnIndex);
				return rs.wasNull() ? "" : Base64.encodeBase64String(byValue);
			case java.sql.Types.ARRAY :
				java.sql.Array arrayValue = rs.getArray(columnIndex);
				// Elements are joined with commas and no quoting, e.g. an array of 1, 2 and 3
				// gives "1,2,3".
				if (rs.wasNull() || arrayValue == null) return "";
				Object[] aryValue = (Object[])arrayValue.getArray();
				return StringUtils.join(aryValue, ',');
			default :
				Object objValue = rs.getObject(columnIndex);
				return rs.wasNull() ? "" : String.valueOf(objValue);
		}
	}
	
	/**
	 * Parses the table's XML records and replaces its cached rows. Each record's keys are matched
	 * to column names ignoring case and placed at that column's position. Keys with no column are
	 * dropped, and columns missing from a record stay null, which insert binds as NULL.
	 */
	@Override
	public void readXml(String tableName, InputStream stream) throws XMLStreamException {
		tableName = Validators.checkString(tableName, "tableName");
		Validators.notNull(stream, "stream");
		
		final Column[] columns = this.tables.get(tableName);
		if (columns == null) {
			Validators.invalidate(tableName, "tableName");
			return;
		}
		
		Row[] rows = DbUnitTableReader.read(tableName, stream).parallelStream().map(
			row -> {
				String[] values = new String[columns.length];
				for (Map.Entry<String, String> item : row.entrySet()) {
					for (int p = 0; p < columns.length; p++) {
						// If a record holds two keys differing only in case, the one met last in
						// the map's iteration wins.
						if (columns[p].getName().equalsIgnoreCase(item.getKey()))
							values[p] = item.getValue();
					}
				}
				return new Row(values);
			}
		).toArray(Row[]::new);
		logger.debug("Read " + rows.length + " row(s) for " + tableName);
		// Replaces any rows read or loaded earlier for this table.
		this.tableRows.put(tableName, rows);
	}

	/**
	 * Must run before readXml, load or writeXml for the table. A new table is appended to the load
	 * order; reloading an existing one refreshes its columns but keeps its place.
	 */
	@Override
	public void loadMetaData(String tableName) throws SQLException {
		tableName = Validators.checkString(tableName, "tableName");
		this.tables.put(tableName, this.metaData(tableName));
	}

	@Override
	public void load(String tableName) throws SQLException {
		this.load(tableName, "");
	}

	/**
	 * Caches the rows the predicate selects, e.g. ("T", "ID > 3"); the empty predicate used by
	 * load(tableName) takes the whole table.
	 */
	@Override
	public void load(String tableName, String pred) throws SQLException {
		tableName = Validators.checkString(tableName, "tableName");
		this.tableRows.put(tableName, this.queryRows(tableName, pred));
	}

	/**
	 * Writes the cached rows; for a table that was never read or loaded, null is passed on as the
	 * rows.
	 */
	@Override
	public void writeXml(String tableName, OutputStream stream) 
		throws SQLException, XMLStreamException {
		tableName = Validators.checkString(tableName, "tableName");
		
		final Column[] columns = this.tables.get(tableName);
		if (columns == null) {
			Validators.invalidate(tableName, "tableName");
			return;
		}
		
		DbUnitTableWriter.write(tableName, columns, this.tableRows.get(tableName), stream);
	}

	/**
	 * When clean is set, deletes in reverse load order, then inserts in load order, so parents are
	 * emptied last and filled first. Each clear and each table's inserts commit on their own, so a
	 * failure midway leaves earlier tables already changed.
	 */
	@Override
	public void insertAll(boolean clean) throws SQLException {
		String[] tableNames = this.tables.keySet().toArray(new String[0]);
		if (clean) {
			for (int p = tableNames.length - 1; p >= 0; p--)
				this.clear(tableNames[p]);
		}
		for (int p = 0; p < tableNames.length; p++) {
			String tableName = tableNames[p];
			Column[] columns = this.tables.get(tableName);
			Row[]    rows    = this.tableRows.get(tableName);
			
			this.insert(tableName, columns, rows);
		}
	}

	/**
	 * Needs non-empty columns; a table with no cached rows is skipped without opening a
	 * connection. Every row is checked for enough values before any statement runs, so one short
	 * row fails the table with IllegalStateException and nothing of it is inserted.
	 */
	private void insert(final String tableName, final Column[] columns, final Row[] rows) 
		throws SQLException {
		assert tableName != null;
		assert columns != null && columns.length != 0;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = this.insertSql(
			tableName, 
			Stream.of(columns).map(column -> column.getName()).toArray(String[]::new));
		logger.debug("INSERT SQL: "  + sql);
		
		if (rows == null || rows.length == 0) {
			logger.debug("No rows found");
			return;
		}
		for (Row row : rows) {
			if (row.size() < columns.length)
				throw new IllegalStateException(
					"Expected " + columns.length + " values, but " + row.size() + " got");
		}
		
		try {
			conn = this.connection();
			stmt = conn.prepareStatement(sql);
			
			for (Row row : rows) {
				for (int p = 0; p < columns.length; p++) {
					Object obj = row.get(p);
					// A ParseException from a date column is rethrown as SQLException naming the
					// 1-based parameter and its text; number parse errors pass through unwrapped.
					try {
						parameter(stmt, p + 1, columns[p].getType(), row.get(p));
					} catch (ParseException ex) {
						throw new SQLException("cannot create parameter[" + (p + 1) + "] of: " + obj, ex);
					}
				}
				// One execution per row, reusing the prepared statement after all its parameters
				// are bound again.
				stmt.executeUpdate();
			}
			
			// A single commit covers every row of the table and is reached only when all of them
			// were inserted.
			conn.commit();
			logger.debug("Inserted " + rows.length + " row(s) into " + tableName);
		} finally {
			MiscUtils.closeQuietly(stmt);
			MiscUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Deletes all rows of one table in its own committed transaction; insertAll uses it for
	 * cleaning.
	 */
	private void clear(String tableName) throws SQLException {
		tableName = Validators.checkString(tableName, "tableName");
		
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = this.connection();
			stmt = conn.createStatement();
			int deleted = stmt.executeUpdate(cleanSql(tableName));
			logger.debug("Deleted " + deleted + " row(s) from " + tableName);
			conn.commit();
		} finally {
			MiscUtils.closeQuietly(stmt);
			MiscUtils.closeQuietly(conn);
		}
	}

	/**
	 * Deletes every loaded table's rows in the same order as insertAll's clean step, but in one
	 * transaction committed once at the end.
	 */
	@Override
	public void clearAll() throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = this.connection();
			stmt = conn.createStatement();
			// Child tables first: reverse load order.
			final String[] tableNames = this.tables.keySet().toArray(new String[0]);
			for (int i = tableNames.length - 1; i >= 0; i--)
				stmt.executeUpdate(this.cleanSql(tableNames[i]));
			conn.commit();
		} finally {
			MiscUtils.closeQuietly(stmt);
			MiscUtils.closeQuietly(conn);
		}
	}

	/**
	 * Runs the full query and returns only the first row, or null when there is none; any further
	 * rows are fetched and dropped.
	 */
	@Override
	public Object[] executeQuery(final String sql, final Object ... parameters) 
		throws SQLException {
		List<Object[]> rows = this.executeQueryList(sql, parameters);
		if (rows == null) return null;
		if (rows.size() == 0) return null;
		return rows.get(0);
	}
	
	/**
	 * Binds parameters by Java type and returns each row as an Object array in column order. A
	 * null parameter throws NullPointerException naming its 0-based index.
	 */
	@Override
	public List<Object[]> executeQueryList(final String sql, final Object ... parameters) 
		throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = this.connection();
			stmt = conn.prepareStatement(sql);
			
			for (int p = 0; p < parameters.length; p++) {
				Object parameter = parameters[p];
				if (parameter == null) 
					throw new NullPointerException("Parameters[" + p + "] is null");
				
				// Long and BigInteger are bound as BigDecimal; any other type, such as Boolean or
				// a date, is bound as its String.valueOf text.
				if (parameter instanceof Integer)
					stmt.setInt(p + 1, (Integer)parameter);
				else if (parameter instanceof Long)
					stmt.setBigDecimal(p + 1, BigDecimal.valueOf((Long)parameter));
				else if (parameter instanceof java.math.BigDecimal)
					stmt.setBigDecimal(p + 1, (BigDecimal)parameter);
				else if (parameter instanceof java.math.BigInteger)
					stmt.setBigDecimal(p + 1, new BigDecimal((BigInteger)parameter));
				else if (parameter instanceof Byte)
					stmt.setByte(p + 1, (Byte)parameter);
				else if (parameter instanceof Short)
					stmt.setShort(p + 1, (Short)parameter);
				else if (parameter instanceof Double)
					stmt.setDouble(p + 1, (Double)parameter);
				else if (parameter instanceof Float)
					stmt.setFloat(p + 1, (Float)parameter);
				else
					stmt.setString(p + 1, String.valueOf(parameter));
			}
			
			rs = stmt.executeQuery();
			ResultSetMetaData rsMeta = rs.getMetaData();
			int columnCount = rsMeta.getColumnCount();
			List<Object[]> ret = new java.util.ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[columnCount];
				for (int p = 0; p < columnCount; p++) {
					// Types come from this query's own metadata, not from loaded table columns, so
					// any SQL can be run here.
					int ctype = rsMeta.getColumnType(p + 1);
					// A SQL NULL gives null.
					if (ctype == java.sql.Types.TIMESTAMP)
						row[p] = date(rs.getTimestamp(p + 1));
					else if (ctype == java.sql.Types.DATE)
						row[p] = date(rs.getDate(p + 1));
					else if (ctype == java.sql.Types.TIME)
						row[p] = date(rs.getTime(p + 1));
					else if (ctype == java.sql.Types.BLOB || ctype == java.sql.Types.BINARY) {
						Blob blob = rs.getBlob(p + 1);
						// A NULL BLOB leaves the slot null and needs no free.
						if (blob == null)
							continue;
						try {
							// The whole BLOB is read at once and its length is cast to int, so it
							// must fit in one Java array; free runs even if the read fails.
							row[p] = blob.getBytes(1, (int)blob.length());
						} finally {
							blob.free();
						}
					} else
						row[p] = rs.getObject(p + 1);
				}
				ret.add(row);
			}
			// Queries change nothing, so the transaction is rolled back.
			conn.rollback();
			
			return ret;
		} finally {
			MiscUtils.closeQuietly(rs);
			MiscUtils.closeQuietly(stmt);
			MiscUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * A null value falls back to the trimmed default text, and a blank default to zero; (null, "
	 * 42 ") gives 42.
	 */
	private static BigInteger checkBigInteger(Long value, String defInt) {
		String defText = (defInt == null ? "" : defInt.trim());
		return (value != null ? BigInteger.valueOf(value.longValue()) :
			(!defText.isEmpty() ? new BigInteger(defText) : BigInteger.ZERO));
	}
	
	/**
	 * A null value falls back to the given long default.
	 */
	private static BigInteger checkBigInteger(Long value, long defInt) {
		return (value != null ? BigInteger.valueOf(value.longValue()) : BigInteger.valueOf(defInt));
	}
	
	/**
	 * Recreates the sequence with every default: minimum 1, start 1, step 1 and the default
	 * maximum.
	 */
	public final void resetSequence(String name) throws SQLException {
		this.resetSequence(name, null, null, null);
	}
	
	/**
	 * Keeps the maximum at its default.
	 */
	public final void resetSequence(String name, Long minValue, Long startValue, Long stepValue) 
		throws SQLException {
		String sname = Validators.checkString(name, "name");
		this.resetSequence(sname, minValue, null, startValue, stepValue);
	}
	
	/**
	 * Drops and recreates the named sequence. For sequence S with all defaults the statement is
	 * CREATE SEQUENCE S MINVALUE 1 MAXVALUE 9999999999999999999999999999 INCREMENT BY 1 START WITH
	 * 1 CACHE 20 NOORDER  NOCYCLE.
	 */
	public final void resetSequence(String name, Long minValue, Long maxValue, Long startValue, Long stepValue) 
			throws SQLException {
		String sname = Validators.checkString(name, "name");
		BigInteger bMinValue   = checkBigInteger(minValue,   1L);
		BigInteger bMaxValue   = checkBigInteger(maxValue,   "9999999999999999999999999999");
		// Start defaults to the chosen minimum, so minValue 100 with a null startValue starts at
		// 100.
		BigInteger bStartValue = checkBigInteger(startValue, bMinValue.longValue());
		BigInteger bStepValue  = checkBigInteger(stepValue,  1L);
		
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = this.connection();
			stmt = conn.createStatement();
			// A failed drop, for instance when the sequence does not exist yet, is printed and
			// ignored so the create still runs.
			try {
				stmt.execute("DROP SEQUENCE " + sname);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			stmt.execute(
				"CREATE SEQUENCE " + sname + 
				" MINVALUE " + bMinValue + 
				" MAXVALUE " + bMaxValue + 
				" INCREMENT BY " + bStepValue + 
				" START WITH " + bStartValue + 
				" CACHE 20 NOORDER  NOCYCLE");
			conn.commit();
		} finally {
			MiscUtils.closeQuietly(stmt);
			MiscUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Returns a plain java.util.Date with the same millisecond time instead of the JDBC subclass;
	 * null stays null.
	 */
	private static java.util.Date date(final java.util.Date value) {
		return value == null ? null : new java.util.Date(value.getTime());
	}
	
	/**
	 * Runs the calls in their needed order: metadata first, then the XML rows, then a cleaning
	 * insert.
	 */
	public static void main(String[] args) throws Exception {
		org.apache.log4j.BasicConfigurator.configure();
		DbUnitHelper dbUnit = new OracleDbUnitHelper("jdbc:oracle:thin:@localhost:1521:orcl", "dbunit_user", "<password>");
		InputStream is = org.apache.commons.io.FileUtils.openInputStream(new java.io.File("D:\\chpay_bank.xml"));
		dbUnit.loadMetaData("CHPAY_BANK");
		dbUnit.readXml("CHPAY_BANK", is);
		dbUnit.insertAll(true);
		
	}
}
