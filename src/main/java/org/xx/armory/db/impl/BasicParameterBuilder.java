/*
 * Builds BasicParameter instances from the settings gathered by ParameterBuilder, cutting STRING
 * values to the configured size first.
 */
package org.xx.armory.db.impl;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterType;

/**
 * 实现查询参数构造的基础类。
 * 
 *
 */
final class BasicParameterBuilder extends ParameterBuilder {

	public BasicParameterBuilder(String name, Object value) {

		super(name, value);
	}

	public BasicParameterBuilder(String name, ParameterType type, Object value) {

		super(name, type, value);
	}

	@Override
	public Parameter build() {

		Object value = getValue();
		
		// Truncation happens before BasicParameter escapes the value. So a size of 3 keeps "a%b",
		// but with CONTAINS the bound value is still "%a\%b%".
		if (this.getType() == ParameterType.STRING
				&& this.getSize() > 0
				&& value != null) {
			value = StringUtils.left(String
					.valueOf(value), this.getSize());
		}

		return new BasicParameter(getName(), getType(), getDirections(), getMatch(),
				value);
	}
}
