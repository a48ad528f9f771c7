package org.xx.armory.db;

/**
 * 提供对象多对一映射处理的抽象类。
 */
public abstract class ManyToOneMapper<T> implements Mapper<T> {

	private T curT = null;

	@Override
	public final T execute(DbRow row) {

		// First execute one
		T t = executeOne(row);
		// Subclasses must never return null here; failing fast keeps curT from going stale.
		if (t == null) {
			throw new NullPointerException();
		}

		// Check if the same
		if (curT != null && isSame(t, curT)) {
			// Execute many
			executeMany(row, curT);
			// Return nothing
			return null;
		}

		// Return result
		curT = t;
		executeMany(row, curT);
		return curT;
	}

	/**
	 * 每行必须读取并创建的对象实例。返回的实例可以是一个新建实例，或是已存在的对象实例，不能为{@code null}。
	 * 
	 * @param row
	 *            数据查询结果的一行。
	 * @return 数据映射对象。
	 */
	public abstract T executeOne(DbRow row);

	/**
	 * 每行读取每个对象必须执行的映射。
	 * 
	 * @param row
	 *            数据查询结果的一行。
	 * @param t
	 *            当前数据映射对象。
	 */
	protected abstract void executeMany(DbRow row, T t);

	/**
	 * 判断两个对象实例是否一一对应的相同实例。
	 * 
	 * @param t1
	 *            比较对象。
	 * @param t2
	 *            比较对象。
	 * @return 如果{@code t1}和{@code t2}一一对应的同一个实体实例则为{@code true}。
	 */
	protected abstract boolean isSame(T t1, T t2);
}
