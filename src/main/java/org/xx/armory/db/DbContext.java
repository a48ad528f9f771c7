package org.xx.armory.db;

/**
 * 持有数据库会话工厂的上下文。
 * 
 */
public interface DbContext {

	/**
	 * 返回数据库会话工厂。
	 * 
	 * @return 数据库会话工厂。
	 */
	SessionFactory getSessionFactory();

	/**
	 * 设置数据库会话工厂。
	 * 
	 * @param sessionFactory
	 *            数据库会话工厂。
	 */
	void setSessionFactory(SessionFactory sessionFactory);
}
