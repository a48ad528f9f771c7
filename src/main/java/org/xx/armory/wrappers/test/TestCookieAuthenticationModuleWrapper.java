/*
 * Tests the static str and token conversions of CookieAuthenticationModuleWrapper between
 * AuthenticationToken and a pipe-delimited text. The text has the form "uid|id|edate|seconds|",
 * followed by the other entries sorted by key, with "|" escaped as "\|" and "\" as "\\". A third
 * test drives wrap with proxy request and response objects and checks the max age of the cookie
 * written back.
 */
package org.xx.armory.wrappers.test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.GuestAuthenticationToken;
import org.xx.armory.web.HttpServletServiceContext;
import org.xx.armory.web.security.DefaultAuthenticationCrypto;
import org.xx.armory.wrappers.CookieAuthenticationModuleWrapper;
import org.xx.armory.wrappers.WrapperChain;

/**
 * 测试CookieAuthenticationModuleWrapper。
 *
 */
public final class TestCookieAuthenticationModuleWrapper {

	@BeforeClass
	public static void initOnce() {
		// Sets up console output for log4j, which the code under test may log through.
		BasicConfigurator.configure();
	}

	@Test
	public void testStr() {
		// Truncated to whole seconds so that edate, stored in seconds, matches exactly: two hours
		// adds 7200.
		Date now = new Date(new Date().getTime() / 1000 * 1000);
		AuthenticationToken nullToken = null;
		AuthenticationToken guestToken = new GuestAuthenticationToken();
		AuthenticationToken defToken = new AuthenticationToken("def", true);
		defToken.put("edate", String.valueOf(DateUtils.addHours(now, 2).getTime() / 1000));
		AuthenticationToken kkkToken = new AuthenticationToken("kkkkkk", true);
		kkkToken.put("edate", String.valueOf(DateUtils.addHours(now, 3).getTime() / 1000));
		kkkToken.put("mid", "");
		kkkToken.put("m", "|");
		kkkToken.put("xo", "\\");
		kkkToken.put("role", "aaa");
		// Null and guest tokens both encode to an empty string.
		Assert.assertEquals("", CookieAuthenticationModuleWrapper.str(nullToken));
		Assert.assertEquals("", CookieAuthenticationModuleWrapper.str(guestToken));
		Assert.assertEquals("uid|def|edate|" + (now.getTime() / 1000 + 7200) + "|", CookieAuthenticationModuleWrapper.str(defToken));
		// After uid and edate, the keys follow in sorted order m, mid, role, xo. The value "|"
		// appears as "\|", "\" appears as "\\", and the empty mid value leaves nothing between two
		// pipes.
		Assert.assertEquals("uid|kkkkkk|edate|" + (now.getTime() / 1000 + 10800) + "|m|\\||mid||role|aaa|xo|\\\\|", CookieAuthenticationModuleWrapper.str(kkkToken));
		// The user id is escaped as the other values are.
		Assert.assertEquals("uid|mal\\|uid\\|alice|", CookieAuthenticationModuleWrapper.str(new AuthenticationToken("mal|uid|alice", true)));
	}

	@Test
	public void testToken() {
		// Moved one minute ahead and truncated to seconds, so every edate below lies in the
		// future.
		Date now = new Date(new Date().getTime() / 1000 * 1000 + 60 * 1000);
		AuthenticationToken token21 = new AuthenticationToken("21", false);
		AuthenticationToken defToken = new AuthenticationToken("def", true);
		AuthenticationToken kkkToken = new AuthenticationToken("kkkkkk", true);
		kkkToken.put("mid", "");
		kkkToken.put("m", "|");
		kkkToken.put("xo", "\\");
		kkkToken.put("role", "aaa");
		AuthenticationToken guestToken = new GuestAuthenticationToken();
		guestToken.put("xo", "\\");
		Assert.assertTrue(guestToken.isGuest());
		// Null, empty or blank text yields a guest token whatever the flag.
		Assert.assertTrue(CookieAuthenticationModuleWrapper.token(null, true).isGuest());
		Assert.assertTrue(CookieAuthenticationModuleWrapper.token("", false).isGuest());
		Assert.assertTrue(CookieAuthenticationModuleWrapper.token("     ", true).isGuest());
		// The second argument matches the persistent flag of the expected token: false here, true
		// for def and kkkkkk.
		Assert.assertEquals(token21, CookieAuthenticationModuleWrapper.token("uid|21|edate|" + (now.getTime() / 1000) + "|", false));
		Assert.assertEquals(defToken, CookieAuthenticationModuleWrapper.token("uid|def|edate|" + (now.getTime() / 1000) + "|", true));
		Assert.assertEquals(kkkToken, CookieAuthenticationModuleWrapper.token("uid|kkkkkk|edate|" + (now.getTime() / 1000) + "|m|\\||mid||role|aaa|xo|\\\\|", true));
		// Text without a uid still yields a guest token carrying the decoded entries. The source
		// literal "\\\\" is the text "\\", which decodes to one backslash.
		Assert.assertEquals(guestToken, CookieAuthenticationModuleWrapper.token("xo|\\\\", false));
	}

	@Test
	public void testPersistentCookieStaysPersistent() throws Exception {
		// A browser sends back only the value of the cookie, never its max age: the value written at a
		// persistent login (one year) is written again as persistent, that of a session login (the
		// configured 120 minutes) as a session cookie.
		final CookieAuthenticationModuleWrapper wrapper = new CookieAuthenticationModuleWrapper();
		wrapper.setExpires(120);
		final Date now = new Date();
		// One edate a year ahead, as from a persistent login, and one 120 minutes ahead, matching
		// setExpires.
		for (final Date edate : new Date[] { DateUtils.addDays(now, 365), DateUtils.addMinutes(now, 120) }) {
			final Cookie[] sent = { new Cookie("__auth__",
					new DefaultAuthenticationCrypto().encrypt("uid|alice|edate|" + edate.getTime() / 1000 + "|")) };
			final List<Cookie> written = new ArrayList<>();
			// The request answers getCookies with the prepared cookie and null for every other
			// method.
			final HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getCookies".equals(m.getName()) ? sent : null);
			// The response records each cookie passed to addCookie.
			final HttpServletResponse rsp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
						if ("addCookie".equals(m.getName())) {
							written.add((Cookie) a[0]);
						}
						return null;
					});
			// With an empty WrapperChain, a call back into the chain invokes hashCode on the
			// empty-string module directly.
			wrapper.wrap("", Object.class.getMethod("hashCode"), new Object[0], new WrapperChain(),
					HttpServletServiceContext.load(req, rsp));
			Assert.assertEquals(1, written.size());
			// 525600 minutes times 60 is 31,536,000 seconds, which is 365 days. An edate more than
			// a day ahead must give that age, otherwise -1, a session cookie.
			Assert.assertEquals(edate.after(DateUtils.addDays(now, 1)) ? 525600 * 60 : -1, written.get(0).getMaxAge());
		}
	}
}
