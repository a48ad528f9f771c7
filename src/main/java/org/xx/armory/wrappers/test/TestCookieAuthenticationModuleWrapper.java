package org.xx.armory.wrappers.test;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.GuestAuthenticationToken;
import org.xx.armory.wrappers.CookieAuthenticationModuleWrapper;

/**
 * 测试CookieAuthenticationModuleWrapper。
 *
 */
public final class TestCookieAuthenticationModuleWrapper {

	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	@Test
	public void testStr() {
		// Milliseconds are truncated to whole seconds because the cookie stores edate in seconds;
		// e.g. 1700000000123 becomes 1700000000000.
		Date now = new Date(new Date().getTime() / 1000 * 1000);
		AuthenticationToken at1 = null;
		AuthenticationToken at2 = new GuestAuthenticationToken();
		AuthenticationToken at4 = new AuthenticationToken("def", true);
		at4.put("edate", String.valueOf(DateUtils.addHours(now, 2).getTime() / 1000));
		AuthenticationToken at5 = new AuthenticationToken("kkkkkk", true);
		at5.put("edate", String.valueOf(DateUtils.addHours(now, 3).getTime() / 1000));
		at5.put("mid", "");
		at5.put("m", "|");
		at5.put("xo", "\\");
		at5.put("role", "aaa");
		// Both a null token and a guest token serialize to an empty string.
		Assert.assertEquals("", CookieAuthenticationModuleWrapper.str(at1));
		Assert.assertEquals("", CookieAuthenticationModuleWrapper.str(at2));
		// Two hours added to now gives now in seconds plus 7200.
		Assert.assertEquals("uid|def|edate|" + (now.getTime() / 1000 + 7200) + "|", CookieAuthenticationModuleWrapper.str(at4));
		// Keys after uid and edate appear sorted (m, mid, role, xo); a literal '|' is written as
		// "\|" and a backslash as "\\", and an empty value leaves two adjacent separators.
		Assert.assertEquals("uid|kkkkkk|edate|" + (now.getTime() / 1000 + 10800) + "|m|\\||mid||role|aaa|xo|\\\\|", CookieAuthenticationModuleWrapper.str(at5));
		// The user id is escaped as the other values are.
		Assert.assertEquals("uid|mal\\|uid\\|alice|", CookieAuthenticationModuleWrapper.str(new AuthenticationToken("mal|uid|alice", true)));
	}

	@Test
	public void testToken() {
		// One minute is added so the edate parsed back lies in the future when the token is
		// checked.
		Date now = new Date(new Date().getTime() / 1000 * 1000 + 60 * 1000);
		AuthenticationToken at3 = new AuthenticationToken("21", false);
		AuthenticationToken at4 = new AuthenticationToken("def", true);
		AuthenticationToken at5 = new AuthenticationToken("kkkkkk", true);
		at5.put("mid", "");
		at5.put("m", "|");
		at5.put("xo", "\\");
		at5.put("role", "aaa");
		AuthenticationToken at6 = new GuestAuthenticationToken();
		at6.put("xo", "\\");
		Assert.assertTrue(at6.isGuest());
		Assert.assertTrue(CookieAuthenticationModuleWrapper.token(null, true).isGuest());
		// Null, empty and whitespace-only input all yield a guest token, whatever the second
		// argument is.
		Assert.assertTrue(CookieAuthenticationModuleWrapper.token("", false).isGuest());
		Assert.assertTrue(CookieAuthenticationModuleWrapper.token("     ", true).isGuest());
		Assert.assertEquals(at3, CookieAuthenticationModuleWrapper.token("uid|21|edate|" + (now.getTime() / 1000) + "|", false));
		Assert.assertEquals(at4, CookieAuthenticationModuleWrapper.token("uid|def|edate|" + (now.getTime() / 1000) + "|", true));
		Assert.assertEquals(at5, CookieAuthenticationModuleWrapper.token("uid|kkkkkk|edate|" + (now.getTime() / 1000) + "|m|\\||mid||role|aaa|xo|\\\\|", true));
		// Without a uid entry the parsed token is a guest that still carries the other pairs.
		Assert.assertEquals(at6, CookieAuthenticationModuleWrapper.token("xo|\\\\", false));
	}
}
