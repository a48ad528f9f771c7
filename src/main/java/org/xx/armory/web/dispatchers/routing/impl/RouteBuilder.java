package org.xx.armory.web.dispatchers.routing.impl;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.web.dispatchers.routing.Route;
import org.xx.armory.web.dispatchers.routing.RouteData;

/**
 * Mutable collector for one route while its XML element is open; build() may be called after each
 * param is added.
 */
final class RouteBuilder
	extends ParsedObjectBuilder<Route>
{
	private String name1;
	private String pattern1;
	private String moduleClassName1;
	private String moduleMethodName1;
	private HttpMethod httpMethod1;
	/**
	 * Never null, so addDefault and addRestriction can always put without a check.
	 */
	private RouteData defaults1=new RouteData(null);
	private RouteData restrictions1=new RouteData(null);
	private String template1;
	private int[] permissions1;

    /** 构造一个路由建立者, 之后可以使用本类提供的一系列方法产生一个路由对象 */
    public RouteBuilder() {
    }

	/** 设置名字 */
	public final RouteBuilder setName(final String nameA) {
		name1=nameA;
		return this;
	}

	/** 设置样式 */
	public final RouteBuilder setPattern(final String patternA) {
		pattern1=patternA;
		return this;
	}

	/** 设置对应的模块类名 */
	public final RouteBuilder setModuleClassName(final String classNameA) {
		moduleClassName1=classNameA;
		return this;
	}

	/** 设置模块类中对应的处理方法名字 */
	public final RouteBuilder setModuleMethodName(final String methodNameA) {
		moduleMethodName1=methodNameA;
		return this;
	}

    /** 设置 HTTP 访问方法 */
    public final RouteBuilder setHttpMethod(final HttpMethod httpMethodA) {
        httpMethod1=httpMethodA;
        return this;
    }

    /** 设置视图名字 */
    public final RouteBuilder setTemplate(final String templateA) {
        // Null becomes "" so the template passed to Route is never null.
        template1=(templateA==null) ? "" : templateA.trim();
        return this;
    }

	/** 设置访问权限: 权限编号用逗号分隔, 不使用空格 */
	public final RouteBuilder setPermissions(final String permsA) {
		// Blank input leaves permissions null, meaning no list was given.
		if (StringUtils.isBlank(permsA)) {
			permissions1=null;
		} else {
			// Splits on commas only; "101,102" gives {101, 102}, and spaces around numbers are not
			// trimmed here.
			permissions1=Converter.toIntArray(permsA.split(","));
		}
		return this;
	}

	/** 增加一个默认参数 */
	public final RouteBuilder addDefault(final String keyA, final String valueA) {
		defaults1.put(keyA, valueA);
		return this;
	}

	/** 增加一个路径表达式限制条件 */
	public final RouteBuilder addRestriction(final String keyA, final String valueA) {
		restrictions1.put(keyA, valueA);
		return this;
	}

	@Override
	public Route build() {
		// Passes the collected defaults and restrictions objects themselves, so later puts on this
		// builder reach the built route.
		return new Route(
			getLineInfo(), name1, pattern1,
			moduleClassName1, moduleMethodName1,
			httpMethod1, permissions1,
			defaults1, restrictions1, template1);
	}
}
