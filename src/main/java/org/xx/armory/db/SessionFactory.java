package org.xx.armory.db;

import javax.sql.DataSource;

import org.xx.armory.commons.Validators;

/**
 * {@code org.xx.armory.db.Session}的工厂。
 * 
 */
public interface SessionFactory extends AutoCloseable {

	/**
	 * 获取数据会话的数据源。
	 * 
	 * @return 数据源。
	 */
	DataSource getDataSource();

	/**
	 * 设置数据会话的数据源。
	 * 
	 * @param ds
	 *            数据源。
	 */
	void setDataSource(DataSource ds);

	/**
	 * 构造新的查询会话。
	 * <p>
	 * 注意，当工厂关闭时，由工厂创建的session也将被关闭。
	 * </p>
	 * 
	 * @return 查询会话。
	 */
	Session newSession();

	/**
	 * 构造新的只读查询会话。
	 * 
	 * @return 只读查询会话。
	 * @see #newSession()
	 */
	Session newReadonlySession();

	/**
	 * 创建新的查询参数。
	 * 
	 * @param name
	 *            参数名称。
	 * @param type
	 *            参数类型。
	 * @param value
	 *            参数值。
	 * @return 查询参数。
	 */
	ParameterBuilder newParameter(String name, ParameterType type, Object value);

	/**
	 * 启动事务上下文。
	 * 
	 * @param serializable
	 *            是否serializable事务隔离级别。
	 */
	void beginTransaction(boolean serializable);

	/**
	 * 提交且仅提交当前启动的事务上下文。
	 */
	void commitTransaction();

	/**
	 * 结束事务上下文。
	 */
	void endTransaction();

	/**
	 * 返回使用同一数据源的新会话工厂。
	 * 
	 * @return 新会话工厂。
	 */
	SessionFactory fork();

	/**
	 * 将指定多个对象以逗号分隔的形式连接成字符串。
	 * 
	 * @param first
	 *            指定对象。
	 * @param more
	 *            变长参数。
	 * @return 以逗号连接的字符串。
	 */
	default String joinToString(Object first, Object... more) {

		// The first item must be non-blank, while later null or blank items are skipped, e.g.
		// ("a", null, " b ") gives "a,b".
		Validators.notNull(first, "first");
		String sf = String.valueOf(first).trim();
		Validators.notBlank(sf, "first");

		StringBuilder ret = new StringBuilder();
		ret.append(sf);
		if (more != null && more.length > 0) {
			for (Object item : more) {
				if (item != null) {
					String si = String.valueOf(item).trim();
					if (!si.isEmpty()) {
						ret.append(",");
						ret.append(si);
					}
				}
			}
		}
		return ret.toString();
	}

	/**
	 * 将指定对象以逗号分隔的形式连接成字符串。
	 * 
	 * @param more
	 *            指定对象。
	 * @return 以逗号连接的字符串。
	 */
	default String joinToString(Iterable<?> more) {

		// Unlike the varargs form this may return an empty string when every item is null or
		// blank.
		StringBuilder ret = new StringBuilder();
		if (more != null) {
			for (Object item : more) {
				if (item != null) {
					String si = String.valueOf(item).trim();
					if (!si.isEmpty()) {
						// The comma is written only after something has been appended, so no
						// leading separator appears.
						if (ret.length() > 0) {
							ret.append(",");
						}
						ret.append(si);
					}
				}
			}
		}
		return ret.toString();
	}
}
