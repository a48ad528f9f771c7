package org.xx.armory.db;

import java.util.List;

/**
 * 数据处理会话接口。
 * 
 */
public interface Session extends AutoCloseable {

	/**
	 * 判断当前会话是否只读模式，即禁止更新操作。
	 * 
	 * @return 如果当前会话只读则为{@code true}。
	 */
	boolean isReadonly();

	/**
	 * 添加查询参数。
	 * 
	 * @param parameter
	 *            查询参数。
	 * @return 实例引用。
	 */
	Session addParameter(Parameter parameter);

	/**
	 * 清除所有查询参数。
	 * 
	 * @return 实例引用。
	 */
	Session clearParameters();

	/**
	 * 设置查询的起始记录。
	 * 
	 * @param startRowIndex
	 *            起始记录。
	 * @return 实例引用。
	 */
	Session setStartRowIndex(int startRowIndex);

	/**
	 * 设置最多记录数。
	 * 
	 * @param maximumRows
	 *            最多记录数。
	 * @return 实例引用。
	 */
	Session setMaximumRows(int maximumRows);

	/**
	 * 设置数据查询每批读取的行数。
	 * 
	 * @param fetchSize
	 *            每批读取的行数。
	 * @return 实例引用。
	 */
	Session setFetchSize(int fetchSize);

	/**
	 * 执行查询。
	 * 
	 * @param sql
	 *            查询SQL语句。
	 * @param mapper
	 *            查询数据处理映射。
	 * @param parameters
	 *            参数。
	 * @return 返回查询生成的列表。
	 */
	<T> List<T> query(String sql, Mapper<T> mapper, Parameter... parameters);

	/**
	 * 执行查询。
	 * 
	 * @param sql
	 *            查询SQL语句。
	 * @param mapper
	 *            查询数据处理映射。
	 * @param startRowIndex
	 *            起始记录。
	 * @param maximumRows
	 *            最大记录数。
	 * @param parameters
	 *            参数。
	 * @return 返回查询生成的列表。
	 */
	<T> List<T> query(String sql, Mapper<T> mapper, int startRowIndex, int maximumRows, Parameter... parameters);

	/**
	 * 执行行内数据查询。
	 * 
	 * @param sql
	 *            查询SQL语句。
	 * @param mapper
	 *            查询数据处理映射。
	 * @param parameters
	 *            参数。
	 * @return 返回查询生成的对象。
	 */
	<T> T queryRow(String sql, Mapper<T> mapper, Parameter... parameters);

	/**
	 * 执行查询并返回查询结果标量。
	 * 
	 * @param sql
	 *            SQL语句。
	 * @param parameters
	 *            语句参数。
	 * @return 标量结果对象。
	 */
	Object queryScalar(String sql, Parameter... parameters);

	/**
	 * 执行查询并返回查询结果对象。
	 * 
	 * @param type
	 *            结果对象类型。
	 * @param sql
	 *            SQL语句。
	 * @param parameters
	 *            语句参数。
	 * @param <T>
	 *            结果对象类型。
	 * @return 标量结果对象。
	 */
	<T> T queryScalar(Class<T> type, String sql, Parameter... parameters);

	/**
	 * 执行更新SQL语句。
	 * 
	 * @param sql
	 *            更新的SQL语句。
	 * @param parameters
	 *            参数。
	 * @return 影响的记录数。
	 */
	int update(String sql, Parameter... parameters);

	/**
	 * 执行更新SQL语句并获取insert生成的自增ID。
	 * 
	 * @param sql
	 *            更新的SQL语句。
	 * @param keyColumn
	 *            自增ID所在的列。
	 * @param parameters
	 *            参数。
	 * @return 影响的记录数。
	 */
	int update(String sql, String keyColumn, Parameter... parameters);

	/**
	 * 执行存储过程。
	 * 
	 * @param procName
	 *            存储过程名字。
	 * @param parameters
	 *            参数。
	 * @return 返回存储过程返回代码。
	 */
	int updateProc(String procName, Parameter... parameters);

	/**
	 * 提交当前会话的事务。
	 */
	void commit();

	/**
	 * 获取最后更新的记录ID。
	 * 
	 * @param <T>
	 *            ID类型。
	 * @param type
	 *            ID类型。
	 * @return ID值。
	 */
	<T> T getLastRowId(final Class<? extends T> type);
}
