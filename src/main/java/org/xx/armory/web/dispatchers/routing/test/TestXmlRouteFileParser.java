/*
 * Parses the test_route_1.xml resource from this package with XmlRouteFileParser and checks the
 * six routes it yields. The checks cover prefixed patterns, templates, class and method names,
 * HTTP verbs, permissions, and matching that depends on defaults and restrictions read from param
 * elements. log4j gets its basic setup once, and each test gets a fresh console log context that
 * is closed afterwards.
 */
package org.xx.armory.web.dispatchers.routing.test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;
import org.xx.armory.web.dispatchers.routing.Route;
import org.xx.armory.web.dispatchers.routing.RouteData;
import org.xx.armory.web.dispatchers.routing.impl.XmlRouteFileParser;

public final class TestXmlRouteFileParser
{
	private LogContext logContext;

	@BeforeClass
	public static void initOnce() throws ClassNotFoundException, SQLException {
		BasicConfigurator.configure();
	}

	@Before
	public void init() throws Exception {
		logContext = new BasicLogContext();

		// 控制台日志
		logContext.addWriter("first", new ConsoleLogWriter());
	}

	@After
	public void dispose() throws Exception {
		logContext.close();
	}

	@Test
	public void testParse() throws Exception {
		final XmlRouteFileParser parser = new XmlRouteFileParser(logContext);
		final List<Route> routes = new ArrayList<Route>();
		// Routes arrive in the order their route end tags are read, which the index-based checks
		// below depend on.
		parser.parse(getClass().getResourceAsStream("test_route_1.xml"), routes);
		Assert.assertEquals(6L, routes.size());

		Assert.assertEquals("/b1/c1", routes.get(0).getPattern());
		Assert.assertEquals("/b1/c2/${day}/${mo}", routes.get(1).getPattern());
		Assert.assertEquals("/b1/c3", routes.get(2).getPattern());
		Assert.assertEquals("/a1/b2/c1", routes.get(3).getPattern());
		Assert.assertEquals("/a1/b2/c2/${kk}", routes.get(4).getPattern());

		// A relative template inside a module gets the prefix plus "/", e.g. "c" becomes "/b1/c".
		Assert.assertEquals("/b1/c", routes.get(1).getTemplate());
		// Outside a module it becomes "/c".
		Assert.assertEquals("/c", routes.get(5).getTemplate());

        Assert.assertEquals("play", routes.get(2).getModuleMethodName());
        Assert.assertEquals("take", routes.get(3).getModuleMethodName());

        Assert.assertEquals("pkg2.Class1", routes.get(3).getModuleClassName());
        Assert.assertEquals(HttpMethod.GET, routes.get(0).getHttpMethod());
        Assert.assertEquals(HttpMethod.POST, routes.get(1).getHttpMethod());
        Assert.assertEquals(HttpMethod.GET, routes.get(2).getHttpMethod());
        Assert.assertEquals(HttpMethod.DELETE, routes.get(3).getHttpMethod());
        Assert.assertEquals(HttpMethod.PUT, routes.get(4).getHttpMethod());

		// Only day is in the URL, so mo must come from a default given in the XML: "cdef".
		final RouteData rd1 = routes.get(1).match("/b1/c2/74", HttpMethod.POST, true);
		Assert.assertNotNull(rd1);
		Assert.assertEquals("74", rd1.get("day"));
		Assert.assertEquals("cdef", rd1.get("mo"));

		// The literal segments are swapped, so the text does not match.
		final RouteData rd2 = routes.get(1).match("/c2/b1/74/def", HttpMethod.POST, true);
		Assert.assertNull(rd2);

		final RouteData rd3= routes.get(4).match("/a1/b2/c2/72", HttpMethod.PUT, true);
		Assert.assertNotNull(rd3);
		Assert.assertEquals("72", rd3.get("kk"));
		// kk accepts "72" but refuses "a", so that value fails.
		final RouteData rd4= routes.get(4).match("/a1/b2/c2/a", HttpMethod.PUT, true);
		Assert.assertNull(rd4);

        // Route 0 yields an empty array, and route 1's comma list yields 101 and 102 in order.
        Assert.assertArrayEquals(new int[0], routes.get(0).getPermissions());
        Assert.assertArrayEquals(new int[]{101, 102}, routes.get(1).getPermissions());
    }
}
