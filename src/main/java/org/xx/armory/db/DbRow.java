package org.xx.armory.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 表示执行查询返回的数据的一行。行内的列由{@code index}表示。
 * 
 */
public interface DbRow {

	/**
	 * 返回指定字段的值（字符串型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 字符串类型值，如果字段源值为{@code null}则返回{@code null}。
	 */
	String getString(int index);

	/**
	 * 返回指定字段的值（整型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 整型类型值，字段的值为{@code null}时总返回{@code null}。
	 */
	Integer getInteger(int index);

	/**
	 * 返回指定字段的值（长整型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 长整型类型值，字段的值为{@code null}时总返回{@code null}。
	 */
	Long getLong(int index);

	/**
	 * 返回指定字段的值（小数型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 小数类型值，字段的值为{@code null}时总返回{@code null}。
	 */
	BigDecimal getDecimal(int index);

	/**
	 * 返回指定字段的值（浮点型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 浮点类型值（双精度），字段的值为{@code null}时总返回{@code null}。
	 */
	Double getDouble(int index);

	/**
	 * 返回指定字段的值（时间型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 时间类型值，字段的值为{@code null}时总返回{@code null}。
	 */
	Date getDateTime(int index);

	/**
	 * 返回指定字段的值（逻辑型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 逻辑类型值，字段的值为{@code null}时总返回{@code null}。
	 */
	Boolean getBoolean(int index);

	/**
	 * 返回指定字段的值（二进制型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 二进制类型值，字段的值为{@code null}时总返回{@code null}。
	 */
	byte[] getBinary(int index);

	/**
	 * 返回指定字段的值（对象型）。
	 * 
	 * @param index
	 *            字段索引，不能越界。
	 * @return 对象类型值，字段的值为{@code null}时总返回{@code null}。
	 * 
	 */
	Object getObject(int index);

	/**
	 * 返回行长度。
	 * 
	 * @return 行的字段数。
	 */
	int length();
}
