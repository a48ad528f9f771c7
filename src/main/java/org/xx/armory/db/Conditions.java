package org.xx.armory.db;

/**
 * 条件判断的便捷方法。
 * 
 */
public abstract class Conditions {

	private Conditions() {
	}

	/**
	 * 判断指定参数是否为空（数据库NULL值）。
	 * 
	 * @param p
	 *            参数标识
	 * @return 如果指定参数为NULL则返回{@code true}。
	 */
	public static final boolean isNull(Parameter p) {

		return p.isNull();
	}

	/**
	 * 判断指定参数是否非空（数据库NULL值）。
	 * 
	 * @param p
	 *            参数标识
	 * @return 如果指定参数不为NULL则返回{@code true}。
	 */
	public static final boolean isNotNull(Parameter p) {

		return !p.isNull();
	}

	/**
	 * 判断指定参数是否为空字符串。
	 * 
	 * @param p
	 *            参数标识
	 * @return 如果指定参数值为空字符串则返回{@code true}，参数为数据库NULL时返回{@code false}。
	 */
	public static final boolean isEmpty(Parameter p) {

		if (p.isNull()) {
			return false;
		}

		return p.isEmpty();
	}

	/**
	 * 判断指定参数是否非空字符串。
	 * 
	 * @param p
	 *            参数标识
	 * @return 如果指定参数值不为空字符串则返回{@code true}，参数为数据库NULL时返回{@code false}。
	 */
	public static final boolean isNotEmpty(Parameter p) {

		if (p.isNull()) {
			return false;
		}

		return !p.isEmpty();
	}

	/**
	 * 判断指定参数是否为空（数据库NULL值）或空字符串。
	 * 
	 * @param p
	 *            参数标识
	 * @return 如果指定参数为NULL或空字符串则返回{@code true}。
	 */
	public static final boolean isNullOrEmpty(Parameter p) {

		if (p.isNull()) {
			return true;
		}

		return p.isEmpty();
	}

	/**
	 * 判断指定参数是否等于给定值。
	 * 
	 * @param p
	 *            参数标识
	 * @param v
	 *            给定值
	 * @return 如果指定参数值等于给定值则返回{@code true}，当{@code p}表示的参数值为数据库NULL时总是
	 *         返回{@code false}。
	 */
	public static final boolean equals(Parameter p, String v) {

		if (p.isNull()) {
			return false;
		}

		// A non-null value is compared through its string form, so Integer 5 equals "5".
		return String.valueOf(p.getValue()).equals(v);
	}

	/**
	 * 判断指定参数是否不等于给定值。
	 * 
	 * @param p
	 *            参数标识
	 * @param v
	 *            给定值
	 * @return 如果指定参数值不等于给定值则返回{@code true}，当{@code p}表示的参数值为数据库NULL时
	 *         总是返回{@code false}。
	 */
	public static final boolean notEquals(Parameter p, String v) {

		if (p.isNull()) {
			return false;
		}

		return !String.valueOf(p.getValue()).equals(v);
	}

	/**
	 * 判断指定参数的值是否在给定值（逗号分隔）之中。
	 * 
	 * @param p
	 *            参数标识
	 * @param v
	 *            给定值，以逗号分隔的多个值
	 * @return 如果给定值包含指定参数值则返回{@code true}，当{@code p}
	 *         表示的参数值为数据库NULL或{@code v}为{@code null}时总是返回{@code false}。
	 */
	public static final boolean in(Parameter p, String v) {

		// NULL never satisfies either in or notIn, so the two are not complements of each other.
		if (p.isNull() || v == null) {
			return false;
		}
		// Each item is trimmed before comparing, so "1, 2" matches 2; an empty v yields one empty
		// item and matches only an empty value.
		String[] array = v.split(",");
		String vs = String.valueOf(p.getValue());
		for (String s : array) {
			if (s.trim().equals(vs)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断指定参数的值是否不在给定值（逗号分隔）之中。
	 * 
	 * @param p
	 *            参数标识
	 * @param v
	 *            给定值，以逗号分隔的多个值
	 * @return 如果给定值不包含指定参数值则返回{@code true}，当{@code p}表示的参数值为数据库
	 *         NULL或{@code v}为{@code null}时总是返回{@code false}。
	 */
	public static final boolean notIn(Parameter p, String v) {

		if (p.isNull() || v == null) {
			return false;
		}
		String[] array = v.split(",");
		String vs = String.valueOf(p.getValue());
		for (String s : array) {
			if (s.trim().equals(vs)) {
				return false;
			}
		}
		return true;
	}
}
