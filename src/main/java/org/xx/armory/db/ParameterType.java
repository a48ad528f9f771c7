package org.xx.armory.db;

/**
 * 数据库参数类型。
 * 
 */
public enum ParameterType {

	/**
	 * 字符串类型（VARCHAR）。
	 */
	STRING,

	/**
	 * 整型（INTEGER）。
	 */
	INTEGER,

	/**
	 * 小数型（DECIMAL）。
	 */
	DECIMAL,

	/**
	 * 浮点型（DOUBLE）。
	 */
	DOUBLE,

	/**
	 * 时间型（DATETIME）。
	 */
	DATETIME,

	/**
	 * 逻辑型（BIT）。
	 */
	BOOLEAN,

	/**
	 * 二进制型（BLOB）。
	 */
	BINARY,

	/**
	 * 开始年。
	 */
	START_YEAR,

	/**
	 * 开始月。
	 */
	START_MONTH,

	/**
	 * 开始日期。
	 */
	START_DATE,

	/**
	 * 结束年。
	 */
	END_YEAR,

	/**
	 * 结束月。
	 */
	END_MONTH,

	/**
	 * 结束日期。
	 */
	END_DATE;
}
