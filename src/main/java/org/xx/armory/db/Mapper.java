package org.xx.armory.db;

/**
 * 数据流行映射处理接口。
 * 
 *
 * @param <T>
 *            处理映射的类型。
 */
@FunctionalInterface
public interface Mapper<T> {

	/**
	 * 数据流每行的映射处理。
	 * 
	 * @param row
	 *            当前数据行。
	 * @return 当前行处理结果。
	 */
	T execute(DbRow row);
}
