/*
 * Creates sessions over a DataSource, remembers each one so that close can close them all, and
 * runs one nested scoped transaction per factory. beginTransaction opens the transaction at the
 * first level and only counts deeper levels, and commitTransaction commits only at level 1.
 * endTransaction either counts down or, at level 1, closes the transaction and resets the level.
 * While a transaction exists, getConnection hands out its connection; otherwise getConnection
 * needs setDataSource to have been called. fork returns a factory that shares only the data
 * source.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.Transaction;

/**
 * 数据库查询会话工厂。
 * 
 */
public final class BasicSessionFactory implements SessionFactory {

	private DataSource dataSource;

	/**
	 * Sessions created here and not yet passed to remove; close closes each of them.
	 */
	private Set<Session> sessions;

	private int scopedTransactionLevel;

	private Transaction scopedTransaction;

	/**
	 * Set to true by the constructor and never changed in this class.
	 */
	private boolean usingGMT;

	private final Log logger = LogFactory.getLog(BasicSessionFactory.class);

	private BasicSessionFactory() {

		sessions = new HashSet<Session>();
		scopedTransactionLevel = 0;
		scopedTransaction = null;
		usingGMT = true;
	}

	public static SessionFactory newInstance() {

		return new BasicSessionFactory();
	}

	@Override
	public DataSource getDataSource() {

		return dataSource;
	}

	@Override
	public void setDataSource(DataSource dataSource) {

		Validators.notNull(dataSource, "dataSource");
		this.dataSource = dataSource;
	}

	Connection getConnection() throws SQLException {

		// Connection
		Connection conn;
		if (getScopedTransaction() == null) {
			// Create new connection
			conn = this.dataSource.getConnection();
		} else {
			// Get connection from scoped transaction
			conn = getScopedTransaction().getConnection();
		}
		return conn;
	}

	private int getScopedTransactionLevel() {

		return this.scopedTransactionLevel;
	}

	private Transaction getScopedTransaction() {

		return this.scopedTransaction;
	}

	/**
	 * 当前工厂所产生的数据会话是否处于事务上下文中。
	 * 
	 * @return 如果当前工厂所产生的数据会话处于事务上下文中则返回{@code true}。
	 */
	boolean isScopedTransaction() {

		return this.scopedTransactionLevel > 0;
	}

	/**
	 * 是否在数据库更新参数中总使用GMT（格林威治标准时间值）而不是本地时区时间。
	 * 
	 * @return 如果数据库更新参数中仅使用GMT而非时区时间则返回{@code true}。
	 */
	boolean isUsingGMT() {

		return this.usingGMT;
	}

	@Override
	public Session newSession() {

		Session session;
		try {

			// A transaction that reports done stays in scopedTransaction until endTransaction, so
			// sessions cannot be created between finishing it and ending it.
			if (this.scopedTransaction != null
					&& this.scopedTransaction.isDone()) {
				throw new DbException("scoped transaction is done.");
			}

			session = new BasicSession(this, false);

		} catch (SQLException e) {
			// A SQLException from the BasicSession constructor is rethrown as the unchecked
			// DbException.
			throw new DbException(e);
		}
		this.sessions.add(session);
		return session;
	}

	@Override
	public Session newReadonlySession() {

		Session session;
		try {

			if (this.scopedTransaction != null
					&& this.scopedTransaction.isDone()) {
				throw new DbException("scoped transaction is done.");
			}

			session = new BasicSession(this, true);

		} catch (SQLException e) {
			throw new DbException(e);
		}
		this.sessions.add(session);
		return session;
	}

	@Override
	public ParameterBuilder newParameter(String name, ParameterType type, Object value) {

		Validators.notBlank(name, "name");
		Validators.notNull(type, "type");

		return new BasicParameterBuilder(name, type, value);
	}

	public void beginTransaction() {
		beginTransaction(false);
	}

	@Override
	public void beginTransaction(boolean serializable) {

		// Only level 0 opens a connection, and since no transaction exists then, getConnection
		// takes it from the data source. If BasicTransaction fails, the level stays 0.
		if (getScopedTransactionLevel() == 0) {
			// New scoped transaction
			try {
				this.scopedTransaction = new BasicTransaction(
						getConnection(), serializable);
			} catch (SQLException e) {
				throw new DbException(e);
			}
			this.scopedTransactionLevel = 1;

			if (logger.isDebugEnabled()) {
				logger.debug("begin scoped transaction.");
			}

		} else {
			// Nested begins share the outer transaction, whatever serializable value they pass.
			this.scopedTransactionLevel++;
		}
	}

	@Override
	public void commitTransaction() {

		// The level is not lowered here, so each begin still needs its own endTransaction.
		// Example: begin, begin (level 2), commit does nothing, end (level 1), commit commits, end
		// closes and resets to 0.
		if (this.scopedTransactionLevel == 0) {
			throw new DbException("no scoped transaction.");
		} else if (this.scopedTransactionLevel < 0) {
			// Assertion for should not be here
			assert (false);
		} else if (this.scopedTransactionLevel == 1) {
			// Commit only at the outermost level
			try {
				this.scopedTransaction.commit();

				if (logger.isDebugEnabled()) {
					logger.debug("commit scoped transaction.");
				}

			} catch (SQLException e) {
				throw new DbException(e);
			}
		}
	}

	@Override
	public void endTransaction() {

		// Extra ends at level 0 are silently ignored.
		if (this.scopedTransactionLevel == 0) {
			// End without any transaction, just return.
			return;
		} else if (this.scopedTransactionLevel < 0) {
			// Assertion for should not be here
			assert (false);
		} else if (this.scopedTransactionLevel == 1) {
			// End transaction
			shutdown();

			if (logger.isDebugEnabled()) {
				logger.debug("end scoped transaction.");
			}

		} else {
			// Level down
			this.scopedTransactionLevel--;
		}
	}

	private void shutdown() {

		// The transaction is closed only if it implements AutoCloseable; the reference and level
		// are cleared either way.
		if (this.scopedTransaction != null
				&& this.scopedTransaction instanceof AutoCloseable) {
			MiscUtils.closeQuietly((AutoCloseable) this.scopedTransaction);
		}

		this.scopedTransaction = null;
		this.scopedTransactionLevel = 0;
	}

	@Override
	public void close() {

		// Closing works on a copy, so any removal from sessions while a session closes does not
		// disturb the loop. The set itself is not cleared here.
		Set<Session> sessionsCopy = new HashSet<Session>(sessions.size());
		sessionsCopy.addAll(sessions);

		for (Session session : sessionsCopy) {
			MiscUtils.closeQuietly(session);
		}

		// A scoped transaction is torn down regardless of its nesting level.
		if (scopedTransaction != null) {
			shutdown();

			if (logger.isDebugEnabled()) {
				logger.debug("end scoped transaction.");
			}
		}
	}

	public void remove(Session session) {

		sessions.remove(session);
	}

	@Override
	public SessionFactory fork() {

		// The fork has its own session set and transaction state, so transactions begun on it do
		// not affect this factory.
		SessionFactory sf = new BasicSessionFactory();
		sf.setDataSource(this.dataSource);
		return sf;
	}
}
