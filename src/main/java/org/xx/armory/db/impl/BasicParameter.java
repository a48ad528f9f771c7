/*
 * A query parameter that stores its raw value and type and produces the bound value on demand. For
 * a STRING with a non-exact match, getValue escapes LIKE symbols and adds % wildcards, while
 * isNull and isEmpty look at the raw value. toString formats the bound value for logging.
 */
package org.xx.armory.db.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;

/**
 * 基础查询参数。
 * 
 */

final class BasicParameter implements Parameter {
	private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";

	/**
	 * Backslashes, percent signs and underscores are escaped with a backslash before the wildcards
	 * are added, so they match themselves; BasicSession adds {@code ESCAPE '\'} after the
	 * placeholder.
	 */
	private static final Pattern LIKE_SYMBOL = Pattern.compile("[\\\\%_]");

	private String name;

	private ParameterType type;

	private Set<ParameterDirection> directions;

	private MatchType match;

	private Object value;

	BasicParameter(String name, ParameterType type, Set<ParameterDirection> directions, MatchType match, Object value) {

		Validators.notNull(type, "type");
		Validators.notNull(match, "match");

		this.name = Validators.checkString(name, "name");
		this.type = type;
		this.value = value;
		this.directions = MiscUtils.extendEnumSet(ParameterDirection.class, directions,
				new ParameterDirection[] { ParameterDirection.IN });
		this.match = match;
	}

	@Override
	public String getName() {

		return name;
	}

	@Override
	public ParameterType getParameterType() {

		return type;
	}
	
	@Override
	public Set<ParameterDirection> getDirections() {
		// Read-only view, so callers cannot change the directions held here.
		return Collections.unmodifiableSet(directions);
	}
	
	@Override
	public Object getValue() {
		Object value = this.value;

		if (this.type == ParameterType.STRING) {

			// A null STRING becomes "" only on the pattern path. With EXACT the raw null is
			// returned, while null with CONTAINS gives "%%".
			String vs = value == null ? "" : String.valueOf(value);

			if (this.match != MatchType.EXACT) {

				// Escaping runs before the wildcards are added, so the added % signs stay
				// unescaped; "a_b" with ENDS_WITH gives "%a\_b".
				StringBuilder buf = new StringBuilder(LIKE_SYMBOL.matcher(vs)
						.replaceAll("\\\\$0"));

				// Example: "ab%" with STARTS_WITH gives "ab\%%", and with CONTAINS gives "%ab\%%".
				if (this.match == MatchType.STARTS_WITH) {
					buf.append("%");
				} else if (this.match == MatchType.ENDS_WITH) {
					buf.insert(0, "%");
				} else if (this.match == MatchType.CONTAINS) {
					buf.insert(0, "%");
					buf.append("%");
				}

				value = buf.toString();
			}
		}

		return value;
	}

	/**
	 * 判断参数值是否为LIKE的匹配模式。
	 * 
	 * @return 如果是模糊匹配的字符串参数则返回{@code true}。
	 */
	boolean isPattern() {

		// True exactly when getValue rewrites the value.
		return this.type == ParameterType.STRING && this.match != MatchType.EXACT;
	}

	@Override
	public boolean isNull() {

		return this.value == null;
	}

	@Override
	public boolean isEmpty() {

		// Checks the raw value, so "" with CONTAINS counts as empty even though getValue yields
		// "%%".
		return this.value == null ? false : String.valueOf(this.value).isEmpty();
	}

	@Override
	public void setValue(Object value) {

		this.value = value;
	}

	@Override
	public String toString() {

		String sv = "";

		if (getValue() == null) {
			sv = "";
		} else if (getValue() instanceof Calendar) {
			SimpleDateFormat sdf = new SimpleDateFormat(ISO8601_FORMAT);
			sv = sdf.format(((Calendar) getValue()).getTime());
		} else {
			sv = String.valueOf(getValue());
		}

		return String.format("[%s] %s, %s, \"%s\"", getName(), getParameterType(), getDirections(), sv);
	}
}
