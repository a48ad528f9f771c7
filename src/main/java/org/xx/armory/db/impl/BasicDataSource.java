/*
 * Hands out JDBC connections, either through a DriverManager alias or through a driver class, url,
 * user and password, and by default keeps them in a pool of connection proxies. getConnection
 * reuses the first pooled proxy that is closed and passes the test query; otherwise it opens a new
 * connection, wraps it in a numbered proxy and adds it to the pool. Setting the pool size to zero
 * shuts the pooled proxies down, and every later call then returns a plain unpooled connection.
 * shutdown shuts every pooled proxy down and logs its state.
 */
package org.xx.armory.db.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;

/**
 * 数据库查询器数据源，带有简单的连接池。
 * 
 */
public final class BasicDataSource implements DataSource {

	private Log logger = LogFactory.getLog(BasicDataSource.class);

	private Object driverLock = new Object();

	private Class<?> driver;

	private String driverClassName = null;

	private String username = null;

	private String password = null;

	private String url = null;

	private String alias = null;

	private int poolSize = 5;

	/**
	 * Proxies stay here while they are handed out, so the queue holds both busy and idle proxies.
	 */
	private ConcurrentLinkedQueue<BasicConnectionProxy> pool = new ConcurrentLinkedQueue<BasicConnectionProxy>();

	private AtomicLong proxyCount = new AtomicLong(0);

	private String testSql = "SELECT 1 FROM DUAL";

	private PrintWriter logWriter;

	public BasicDataSource() {
		driver = null;
	}

	/**
	 * 根据配置信息载入数据源。
	 * <p>
	 * 如果配置了别名，则以别名方式创建连接，否则使用驱动类、Url、用户名及密码创建连接。可配置参数包括以下项：
	 * <ul>
	 * <li><code>alias</code>：数据库别名
	 * <li><code>dirver-class</code>：数据库驱动类
	 * <li><code>url</code>：数据库访问Url
	 * <li><code>user</code>：数据库用户名
	 * <li><code>password</code>：数据库密码
	 * </ul>
	 * </p>
	 * 
	 * @param properties
	 *            数据库配置参数集合。
	 * @return 新构造的数据库查询器基础数据源。
	 */
	public static DataSource load(Properties properties) {

		// Missing keys become empty strings. So without an alias property, createConnection takes
		// the driver path and loads the class named by dirver-class.
		BasicDataSource ret = new BasicDataSource();
		ret.setAlias(properties.getProperty("alias", ""));
		ret.setDriverClassName(properties.getProperty("dirver-class", ""));
		ret.setUrl(properties.getProperty("url", ""));
		ret.setUsername(properties.getProperty("user", ""));
		ret.setPassword(properties.getProperty("password", ""));
		return ret;
	}

	public String getDriverClassName() {

		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {

		this.driverClassName = driverClassName;
	}

	public String getUsername() {

		return username;
	}

	public void setUsername(String username) {

		this.username = username;
	}

	public String getPassword() {

		return password;
	}

	public void setPassword(String password) {

		this.password = password;
	}

	public String getUrl() {

		return url;
	}

	public void setUrl(String url) {

		this.url = url;
	}

	public String getAlias() {

		return alias;
	}

	public void setAlias(String alias) {

		this.alias = alias;
	}

	public final int getPoolSize() {

		return poolSize;
	}

	public final void setPoolSize(int poolSize) {

		Validators.greaterThanOrEqual(poolSize, "poolSize", 0);

		this.poolSize = poolSize;

		// Only zero triggers cleanup. Proxies currently in use are shut down too, and errors from
		// shutdown are ignored so that every proxy is attempted.
		if (poolSize == 0) {
			// Close connections
			for (BasicConnectionProxy proxy : pool) {
				try {
					proxy.shutdown();
				} catch (SQLException e) {
				}
			}
			pool.clear();
		}
	}

	public final String getTestSql() {

		return testSql;
	}

	public final void setTestSql(String testSql) {

		this.testSql = testSql;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {

		return logWriter;
	}

	@Override
	public int getLoginTimeout() throws SQLException {

		// Throws an unchecked exception rather than SQLException, so callers catching only
		// SQLException will not catch it.
		throw new UnsupportedOperationException("Not supported by BasicDataSource");
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {

		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {

		this.logWriter = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {

		throw new UnsupportedOperationException("Not supported by BasicDataSource");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {

		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {

		throw new SQLException("BasicDataSource is not a wrapper.");
	}

	@Override
	public Connection getConnection() throws SQLException {
		// With pooling off, each call opens a new physical connection that the pool never sees.
		if (this.poolSize == 0) {
			return createConnection();
		}

		// A closed proxy is free to be reused
		for (BasicConnectionProxy proxy : this.pool) {
			if (proxy.isClosed()) {
				// A proxy that fails its test stays in the pool unless isShutdown reports true;
				// only then is it removed.
				if (proxy.test(getTestSql())) {
					return proxy;
				} else if (proxy.isShutdown()) {
					// A proxy another thread took in the meantime stays in the pool.
					this.pool.remove(proxy);
					logger.warn("Test of " + proxy.getName() + " failed, abandoned");
				}
			}
		}

		// Reached when no proxy is closed or none passed its test. The pool grows by one each
		// time, since poolSize is only compared with zero.
		BasicConnectionProxy newProxy = new BasicConnectionProxy("Proxy #" + String.valueOf(proxyCount.addAndGet(1)),
				createConnection());
		this.pool.add(newProxy);
		return newProxy;
	}

	private Connection createConnection() throws SQLException {
		// A non-empty alias wins and is passed as the whole JDBC url with no credentials. The
		// driver class is loaded only on the other path.
		if (this.alias != null && this.alias.length() > 0) {
			return DriverManager.getConnection(this.alias);
		} else {
			try {
				initDriver();
			} catch (ClassNotFoundException ex) {
				throw new DbException("cannot initialize database driver class", ex);
			}
			return DriverManager.getConnection(this.url, this.username, this.password);
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {

		// Bypasses the pool and the alias and does not load the driver class; it uses the
		// configured url with the given credentials.
		return DriverManager.getConnection(getUrl(), username, password);
	}

	/**
	 * Shutdown the data source, close all connection proxies.
	 */
	public void shutdown() throws SQLException {
		// Print log
		StringBuilder sb = new StringBuilder("Shut down all proxies\n");
		sb.append("Name            Status\n");
		sb.append("----------------------\n");

		for (BasicConnectionProxy proxy : this.pool) {
			// Captured before shutdown, so the log reports whether the proxy was closed or still
			// open when the data source shut down.
			boolean closed = proxy.isClosed();
			try {
				proxy.shutdown();
			} catch (SQLException ignore) {
			}
			sb.append(String.format("%-16s%-8s\n", proxy.getName(), closed ? "Closed" : "Open"));
		}

		logger.debug(sb.toString());
	}

	private void initDriver() throws ClassNotFoundException {
		if (this.driver == null) {
			// The check is repeated inside driverLock so that a caller who waited for the lock
			// does not load the class again after another caller has set driver.
			synchronized (this.driverLock) {
				if (this.driver == null) {
					this.driver = Class.forName(this.driverClassName);
				}
			}
		}
	}
}
