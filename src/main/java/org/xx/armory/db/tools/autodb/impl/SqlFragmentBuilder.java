package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.SqlFragment;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * SQL 片段对象生成器。
 */
public final class SqlFragmentBuilder extends ParsedObjectBuilder<SqlFragment> {

	/**
	 * Starts empty rather than null, so addText can always concatenate onto it.
	 */
	private String name = "";

	private String value = "";

	/**
	 * 设置 SQL 片段名称。
	 * @param name SQL 片段名称。
	 * @return SQL 片段对象生成器。
	 */
	public final SqlFragmentBuilder setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * 设置 SQL 片段值。
	 * @param value SQL 片段值。
	 * @return SQL 片段对象生成器。
	 */
	public final SqlFragmentBuilder setValue(String value) {
		this.value = value;
		return this;
	}

	/**
	 * 追加 SQL 片段文本，片段值会去除首尾空白并在首尾各加一个空格。
	 * @param text 要追加的文本。
	 */
	public final void addText(String text) {
		if (text != null) {
			// Pieces are joined as they come, since SAX may split one run of text at entity
			// references.
			value = value + text;
		}
	}

	@Override
	public SqlFragment build() {
		// The line info comes from the base builder, so it must be set before build for error
		// messages to point at the source. The value is padded with one space on each side, so a
		// fragment built from "a b" gives " a b " and never runs into the text around a reference.
		return new SqlFragment(getLineInfo(), name, " " + value.trim() + " ");
	}
}
