package org.xx.armory.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库事务上下文。
 * 
 */
public interface Transaction {

	/**
	 * 返回当前事务上下文的数据库连接。
	 * 
	 * @return 当前事务上下文的数据库连接。
	 */
	Connection getConnection();

	/**
	 * 提交当前事务上下文。
	 * 
	 * @throws SQLException
	 *             如果提交过程中发生错误。
	 */
	void commit() throws SQLException;

	/**
	 * 回滚当前事务上下文。
	 * 
	 * @throws SQLException
	 *             如果回滚过程中发生错误。
	 */
	void rollback() throws SQLException;

	/**
	 * 判断当前事务是否已经结束（提交或回滚）。
	 * 
	 * @return 如果当前事务已经结束则返回{@code true}。
	 */
	boolean isDone();
}
