package org.xx.armory.db;

/**
 * 参数的绑定方向。
 * 
 */
public enum ParameterDirection {
	/** 输入参数。 */
	IN,
	/** 输出参数。 */
	OUT,
}
