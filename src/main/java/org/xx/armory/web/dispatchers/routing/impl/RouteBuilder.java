/*
 * Gathers the settings of one route through chained setters, each of which returns the same
 * builder. build then turns them, together with the line info held by the parser base builder,
 * into a Route. Defaults and restrictions build up across calls in two RouteData maps, so each
 * addDefault or addRestriction call adds to everything given before it on this builder.
 */
package org.xx.armory.web.dispatchers.routing.impl;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.web.dispatchers.routing.Route;
import org.xx.armory.web.dispatchers.routing.RouteData;

final class RouteBuilder
	extends ParsedObjectBuilder<Route>
{
	private String name;
	private String pattern;
	private String moduleClassName;
	private String moduleMethodName;
	private HttpMethod httpMethod;
	/**
	 * Created up front so addDefault and addRestriction can put into them with no null check.
	 */
	private RouteData defaults=new RouteData(null);
	private RouteData restrictions=new RouteData(null);
	private String template;
	/**
	 * Stays null when the permission string is blank; otherwise it holds one int per
	 * comma-separated piece.
	 */
	private int[] permissions;

    /** 构造一个路由建立者, 之后可以使用本类提供的一系列方法产生一个路由对象 */
    public RouteBuilder() {
    }

	/** 设置名字 */
	public final RouteBuilder setName(final String name) {
		this.name=name;
		return this;
	}

	/** 设置样式 */
	public final RouteBuilder setPattern(final String pattern) {
		this.pattern=pattern;
		return this;
	}

	/** 设置对应的模块类名 */
	public final RouteBuilder setModuleClassName(final String className) {
		moduleClassName=className;
		return this;
	}

	/** 设置模块类中对应的处理方法名字 */
	public final RouteBuilder setModuleMethodName(final String methodName) {
		moduleMethodName=methodName;
		return this;
	}

    /** 设置 HTTP 访问方法 */
    public final RouteBuilder setHttpMethod(final HttpMethod httpMethod) {
        this.httpMethod=httpMethod;
        return this;
    }

    /** 设置视图名字 */
    public final RouteBuilder setTemplate(final String template) {
        // Spaces around the template are dropped, so "  c " is stored as "c".
        this.template=(template==null) ? "" : template.trim();
        return this;
    }

	/** 设置访问权限: 权限编号用逗号分隔, 不使用空格 */
	public final RouteBuilder setPermissions(final String perms) {
		if (StringUtils.isBlank(perms)) {
			permissions=null;
		} else {
			// Splits only on commas, so "101,102" becomes the pieces "101" and "102". Spaces are
			// not removed here, which is why the format forbids them.
			permissions=Converter.toIntArray(perms.split(","));
		}
		return this;
	}

	/** 增加一个默认参数 */
	public final RouteBuilder addDefault(final String key, final String value) {
		defaults.put(key, value);
		return this;
	}

	/** 增加一个路径表达式限制条件 */
	public final RouteBuilder addRestriction(final String key, final String value) {
		restrictions.put(key, value);
		return this;
	}

	@Override
	public Route build() {
		// The line info is what the parser stored through setLineInfo, so a Route can report the
		// source line it came from.
		return new Route(
			getLineInfo(), name, pattern,
			moduleClassName, moduleMethodName,
			httpMethod, permissions,
			defaults, restrictions, template);
	}
}
