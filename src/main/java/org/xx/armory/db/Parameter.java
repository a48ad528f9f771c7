package org.xx.armory.db;

import java.util.Set;

/**
 * 数据库查询过程中的查询参数。
 * 
 */
public interface Parameter {

	/**
	 * 返回查询语句中参数的名字。
	 * 
	 * @return 参数名称字符串。
	 */
	String getName();

	/**
	 * 返回参数的类型。
	 * 
	 * @return 参数类型。
	 */
	ParameterType getParameterType();

	/**
	 * 返回参数的绑定数据库参数方向。
	 * 
	 * @return 参数方向。
	 */
	Set<ParameterDirection> getDirections();

	/**
	 * 返回参数的值。
	 * 
	 * @return 参数值，当参数类型为{@code org.xx.armory.db.ParameterType.STRING}且不是精确匹配时，值中的“
	 *         <code>%</code>”符号被改成“<code>%%</code>”，并根据匹配类型的不同添加“
	 *         <code>%</code>”通配符。
	 */
	Object getValue();

	/**
	 * 判断当前参数值是否为空（数据库NULL）。
	 * 
	 * @return 如果当前参数的值为{@code null}则返回{@code true}。
	 */
	boolean isNull();

	/**
	 * 判断当前参数值是否为空（数据库空字符）。
	 * 
	 * @return 如果当前参数的值为空字符串则返回{@code true}。
	 */
	boolean isEmpty();

	/**
	 * 设置参数值。
	 * 
	 * @param value
	 *            参数值
	 */
	void setValue(Object value);
}
