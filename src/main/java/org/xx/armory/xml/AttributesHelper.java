/*
 * Reads named attributes from a SAX Attributes object as a string, integer or boolean. Both the
 * name and the raw value first pass through Validators.checkString. The integer and boolean
 * readers lowercase the value and return null for "auto".
 */
package org.xx.armory.xml;

import org.xml.sax.Attributes;
import org.xx.armory.commons.Validators;

/**
 * 解析XML的一些工具方法。
 *
 */
public class AttributesHelper {

	/**
	 * 从<code>Attribute</code>读取字符串属性。
	 * 
	 * @param attributes
	 *            Attributes
	 * @param name
	 *            属性名称
	 * @return 字符串属性
	 */
	public static String getString(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");
		return Validators.checkString(attributes.getValue(Validators.checkString(name, "name")));
	}

	/**
	 * 从<code>Attribute</code>读取整数属性。
	 * 
	 * @param attributes Attributes
	 * @param name 属性名称
	 * @return 整数型属性，如果该属性值为"auto"，返回null
	 */
	public static Integer getInteger(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");
		// Lowercasing lets "AUTO" match. Integer.parseInt throws NumberFormatException for text
		// such as "12px".
		String value = Validators.checkString(attributes.getValue(Validators.checkString(name, "name"))).toLowerCase();
		if ("auto".equals(value)) {
			return null;
		} else {
			return Integer.parseInt(value);
		}
	}
	
	/**
	 * 从<code>Attribute</code>读取布尔属性。
	 * 
	 * @param attributes Attributes
	 * @param name 属性名称
	 * @return 布尔型属性，如果该属性值为"auto"，返回null
	 */
	public static Boolean getBoolean(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");
		String value = Validators.checkString(attributes.getValue(Validators.checkString(name, "name"))).toLowerCase();
		if ("auto".equals(value)) {
			return null;
		} else if ("yes".equals(value) || "1".equals(value) || "true".equals(value) || "on".equals(value)) {
			return true;
		} else if ("no".equals(value) || "0".equals(value) || "false".equals(value) || "off".equals(value)) {
			return false;
		} else {
			// Any other word, e.g. "maybe", is handed to Validators.invalidate together with the
			// attribute name.
			Validators.invalidate(name, "name");
			return null;
		}
	}
}
