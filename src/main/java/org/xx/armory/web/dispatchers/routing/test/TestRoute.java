/*
 * Unit tests that build Routes directly and check Route.match. They cover captured placeholder
 * values, a default filling a missing trailing segment, and failures for short URLs, broken
 * restrictions, wrong literal text and wrong HTTP methods. init rebuilds the three routes before
 * each test. The nine-argument constructor used here takes permissions, defaults and restrictions
 * after the HTTP method.
 */
package org.xx.armory.web.dispatchers.routing.test;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.web.dispatchers.routing.Route;
import org.xx.armory.web.dispatchers.routing.RouteData;

public final class TestRoute
{
	private Route route1;
	private Route route2;
	private Route route3;

	@Before
	public void init() {
		// city defaults to "first", so a URL may stop after the region.
		route1=new Route(LineInfo.UNKONWN,
            "country-city", "/country/${region}/${city}",
            "cities", null,
            HttpMethod.GET, null, new RouteData(null) {
            {put("city", "first"); }},
            null);

		// Restrictions are regular expressions keyed by placeholder; day and minute have none. The
		// literal "-" and "/" text separates the placeholders.
		route2=new Route(LineInfo.UNKONWN,
            "year-month", "/${year}-${month}-${day}/${hour}-${minute}/pic",
            "pics", null,
            HttpMethod.GET,
            null,
            null,
            new RouteData(null) {{
            // Accepts 1900 to 2099, so "1898" fails below.
            put("year", "(19\\d\\d)|(20\\d\\d)");
            put("month", "(1[0-2])|[1-9]");
            // Accepts 1 to 9, 10 to 19 or 20 to 23.
            put("hour", "(1[0-9])|(2[0-3])|[1-9]");
        }});

		route3=new Route(LineInfo.UNKONWN,
            "pictures", "/pictures/${s_no}/${c_no}/${datepoint}",
            "camera.pictures", "save",
            HttpMethod.POST,
            null,
            null,
            new RouteData(null) {{
            put("s_no", "\\d{1,5}");
            put("c_no", "\\d{1,5}");
            // Eight digits, a "T", then six digits, e.g. "20140202T102322".
            put("datepoint", "\\d{8}T\\d{6}");
        }});
	}

	@Test
	public void testToString() {
		System.out.println(route1);
		System.out.println(route2);
		System.out.println(route3);
	}

	@Test
	public void testMatchGood() {
		// The two-argument match call is used here, without the verbose flag.
		final RouteData rd1= route1.match("/country/abc/def", HttpMethod.GET);
		Assert.assertNotNull(rd1);
		Assert.assertEquals("country-city", rd1.getRoute().getName());
		Assert.assertEquals("abc", rd1.get("region"));
		Assert.assertEquals("def", rd1.get("city"));

		// Several placeholders in one segment each take their own part: "1998-10-24" gives year
		// 1998, month 10 and day 24.
		final RouteData rd2= route2.match("/1998-10-24/13-52/pic", HttpMethod.GET);
		Assert.assertNotNull(rd2);
		Assert.assertEquals("year-month", rd2.getRoute().getName());
		Assert.assertEquals("1998", rd2.get("year"));
		Assert.assertEquals("10", rd2.get("month"));
		Assert.assertEquals("24", rd2.get("day"));
		Assert.assertEquals("13", rd2.get("hour"));
		Assert.assertEquals("52", rd2.get("minute"));

		final RouteData rd3= route3.match("/pictures/10/1/20140202T102322", HttpMethod.POST);
		Assert.assertNotNull(rd3);
		Assert.assertEquals("pictures", rd3.getRoute().getName());
		Assert.assertEquals("10", rd3.get("s_no"));
		Assert.assertEquals("1", rd3.get("c_no"));
		Assert.assertEquals("20140202T102322", rd3.get("datepoint"));
	}

	@Test
	public void testMatchDefault() {
		// The third argument prints verbose messages; the missing trailing city takes its default.
		final RouteData rd1 = route1.match("/country/aa", HttpMethod.GET, true);
		Assert.assertNotNull(rd1);
		Assert.assertEquals("aa", rd1.get("region"));
		Assert.assertEquals("first", rd1.get("city"));

		final Route bookRoute = new Route(LineInfo.UNKONWN,
            "mmc", "/book/index/${pageIndex}",
            "MC", "mm",
            HttpMethod.GET, null,
            new RouteData(null) {
            {put("pageIndex", "1");}},
            null);

		// The URL stops where the last placeholder would begin, and pageIndex takes its default
		// "1".
		final RouteData rd2 = bookRoute.match("/book/index", HttpMethod.GET, true);
		Assert.assertNotNull(rd2);
		Assert.assertEquals("mmc", rd2.getRoute().getName());
		Assert.assertEquals("1", rd2.get("pageIndex"));
	}

	@Test
	public void testMismatchExpectedMoreChars() {
		// region has no default, so "/country" alone cannot match.
		final RouteData rd1= route1.match("/country",HttpMethod.GET, true);
		Assert.assertNull(rd1);

		// After "/1998-10-24/" only "5" is left, where hour, "-" and minute are all needed.
		final RouteData rd2= route2.match("/1998-10-24/5",HttpMethod.GET, true);
		Assert.assertNull(rd2);

		// A trailing "-" with nothing for minute fails.
		final RouteData rd3= route2.match("/1998-10-24/10-",HttpMethod.GET, true);
		Assert.assertNull(rd3);
	}

	@Test
	public void testMismatchedRestriction() {
		// "count" differs from the literal "country".
		final RouteData rd1= route1.match("/count/abc/def",HttpMethod.GET, true);
		Assert.assertNull(rd1);

		final RouteData rd2= route2.match("/1898-10-24/13-52/pic", HttpMethod.GET, true);
		Assert.assertNull(rd2);

		// The extra "s" after "pic" causes a failure, so a match must use up the whole URL.
		final RouteData rd3= route2.match("/1998-10-24/13-52/pics", HttpMethod.GET, true);
		Assert.assertNull(rd3);
	}

	@Test
	public void testMismatchedHttpMethod() {
		final RouteData rd1= route1.match("/country/abc/def",HttpMethod.POST, true);
		Assert.assertNull(rd1);

		// route3 only accepts POST, so the same URL sent with GET fails.
		final RouteData rd2= route3.match("/pictures/10/1/20140202T102322", HttpMethod.GET, true);
		Assert.assertNull(rd2);
	}
}
