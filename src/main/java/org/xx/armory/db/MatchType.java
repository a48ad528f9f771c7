package org.xx.armory.db;

/**
 * 字符串参数的模糊匹配类型，名称与 {@code org.xx.armory.db.tools.autodb.DbParameterMatch} 一致。
 * 
 */
public enum MatchType {
	/** 精确匹配。 */
	EXACT,
	/** 以参数值开头。 */
	STARTS_WITH,
	/** 以参数值结尾。 */
	ENDS_WITH,
	/** 包含参数值。 */
	CONTAINS,
}
