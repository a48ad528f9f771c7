package org.xx.armory.web.tags;

/**
 * If the implement class has a field as data source.
 */
public interface DataBindable {
	/**
	 * Get data source.
	 * @return data source.
	 */
	public String getValue();

	/**
	 * [optional]Set data source.
	 * can be static value, or dynamic model expression.
	 * @param value data source.
	 */
	public void setValue(final String value);
}
