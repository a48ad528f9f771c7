package org.xx.armory.db;

import org.xx.armory.commons.ArmoryGenericException;

/**
 * 访问数据库时发生的错误。
 * 
 */
public class DbException extends ArmoryGenericException {
	/**
	 * Kept fixed so serialized instances stay readable while the class's serialized form does not
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 使用错误消息构造异常。
	 * 
	 * @param message
	 *            错误消息。
	 */
	public DbException(String message) {
		super(message);
	}

	/**
	 * 使用引起此异常的原因构造异常。
	 * 
	 * @param cause
	 *            引起此异常的原因。
	 */
	public DbException(Throwable cause) {
		super(cause);
	}

	/**
	 * 使用错误消息和引起此异常的原因构造异常。
	 * 
	 * @param message
	 *            错误消息。
	 * @param cause
	 *            引起此异常的原因。
	 */
	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
