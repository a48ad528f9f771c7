/*
 * Wraps one physical JDBC connection for a pool, tracking two states: whether the proxy is free,
 * meaning handed back to the pool, and whether the physical connection has been shut down. A new
 * proxy starts in use; close() rolls back any open transaction and marks it free, and test(String)
 * claims a free proxy and checks the connection with a query. The physical connection is closed
 * only by shutdown(), which test also calls when its query fails. For example, a new proxy is
 * closed (free becomes true), then test("...") claims it (free becomes false) and returns true; a
 * second concurrent test call returns false.
 */
package org.xx.armory.db.impl;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xx.armory.commons.Validators;

/**
 * 连接池中的数据库连接代理。
 * <p>
 * 关闭代理只是把它交还连接池（未完成的事务被回滚），物理连接由{@link #shutdown()}关闭。其余方法都转交给物理连接。
 * </p>
 * 
 */
final class BasicConnectionProxy implements Connection {

	private final String name;

	/**
	 * Owned by this proxy for its whole life; close() never closes it, only shutdown() does.
	 */
	private final Connection physical;

	/** 代理是否空闲（已交还连接池）。 */
	private final AtomicBoolean free = new AtomicBoolean(false);

	/** 物理连接是否已关闭。 */
	private volatile boolean down = false;

	/**
	 * 构造连接代理，新构造的代理处于使用中。
	 * 
	 * @param name
	 *            代理的名称。
	 * @param physical
	 *            物理连接。
	 */
	BasicConnectionProxy(String name, Connection physical) {

		// Only the physical connection is checked; the name is stored as given, null included.
		Validators.notNull(physical, "physical");

		this.name = name;
		this.physical = physical;
	}

	/**
	 * 返回代理的名称。
	 * 
	 * @return 代理的名称。
	 */
	public String getName() {

		return name;
	}

	/**
	 * 取用空闲的代理并用指定的SQL检测物理连接是否可用。
	 * 
	 * @param sql
	 *            用于检测的SQL。
	 * @return 如果代理原来空闲且检测成功则返回{@code true}，此时代理已处于使用中；否则返回{@code false}，
	 *         检测失败的代理已被关闭（见{@link #isShutdown()}）。
	 */
	boolean test(String sql) {

		// Taken atomically, so a free proxy is handed to one caller only.
		if (!this.free.compareAndSet(true, false)) {
			// The proxy is still in use or was shut down, both of which leave free false, so it
			// cannot be handed out.
			return false;
		}

		// The statement is closed by try-with-resources whether the query succeeds or fails.
		try (Statement stmt = this.physical.createStatement()) {
			stmt.execute(sql);
			return true;
		} catch (SQLException ex) {
			// A failed check leaves the proxy taken and shut down, so it is never offered again;
			// an error while closing the connection is dropped because the result is false either
			// way.
			try {
				shutdown();
			} catch (SQLException ignore) {
			}
			return false;
		}
	}

	/**
	 * 关闭物理连接。
	 * 
	 * @throws SQLException
	 *             如果关闭物理连接时出错。
	 */
	void shutdown() throws SQLException {

		// The flags are set before the physical close, so even if close throws, the proxy already
		// reads as down and not free.
		this.down = true;
		this.free.set(false);
		this.physical.close();
	}

	/**
	 * 判断物理连接是否已由{@link #shutdown()}关闭。
	 * 
	 * @return 如果物理连接已关闭则返回{@code true}。
	 */
	boolean isShutdown() {

		return this.down;
	}

	/**
	 * 把代理交还连接池，未完成的事务被回滚。
	 */
	@Override
	public void close() throws SQLException {

		// Closing an already free proxy does nothing, so repeated close calls roll back only once.
		if (this.free.get()) {
			return;
		}

		try {
			// Uncommitted work is rolled back so the next caller of this proxy does not inherit
			// it; in auto-commit mode there is nothing to roll back, and a closed physical
			// connection cannot be rolled back.
			if (!this.physical.isClosed() && !this.physical.getAutoCommit()) {
				this.physical.rollback();
			}
		} finally {
			// In finally so the proxy returns to the pool even when the rollback throws; the
			// exception still reaches the caller.
			this.free.set(true);
		}
	}

	/**
	 * 判断代理是否空闲。
	 * 
	 * @return 如果代理已交还连接池则返回{@code true}。
	 */
	@Override
	public boolean isClosed() throws SQLException {

		// Reports the pool state, not the physical connection: a proxy handed back reads as closed
		// although its connection stays open.
		return this.free.get();
	}

	/**
	 * This and every method below forward straight to the physical connection without reading the
	 * free or down flags.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {

		return this.physical.unwrap(iface);
	}

	@Override
	public Statement createStatement() throws SQLException {

		return this.physical.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {

		return this.physical.prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {

		return this.physical.prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {

		return this.physical.nativeSQL(sql);
	}

	/**
	 * Settings changed through these methods stay on the physical connection after close(), which
	 * resets nothing but the open transaction.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {

		this.physical.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {

		return this.physical.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {

		this.physical.commit();
	}

	@Override
	public void rollback() throws SQLException {

		this.physical.rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {

		return this.physical.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {

		this.physical.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {

		return this.physical.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {

		this.physical.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {

		return this.physical.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {

		this.physical.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {

		return this.physical.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {

		return this.physical.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {

		this.physical.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {

		return this.physical.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {

		return this.physical.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {

		return this.physical.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {

		return this.physical.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {

		this.physical.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {

		this.physical.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {

		return this.physical.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {

		return this.physical.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {

		return this.physical.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {

		this.physical.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {

		this.physical.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

		return this.physical.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

		return this.physical.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

		return this.physical.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {

		return this.physical.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {

		return this.physical.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {

		return this.physical.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {

		return this.physical.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {

		return this.physical.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {

		return this.physical.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {

		return this.physical.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {

		return this.physical.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {

		this.physical.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {

		this.physical.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {

		return this.physical.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {

		return this.physical.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {

		return this.physical.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {

		return this.physical.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {

		this.physical.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {

		return this.physical.getSchema();
	}

	/**
	 * Aborting the physical connection leaves both flags unchanged, so isShutdown() still returns
	 * false afterwards.
	 */
	@Override
	public void abort(Executor executor) throws SQLException {

		this.physical.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {

		this.physical.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {

		return this.physical.getNetworkTimeout();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {

		return this.physical.isWrapperFor(iface);
	}
}
