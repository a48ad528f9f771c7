/*
 * JUnit tests for AuthenticationToken. The first checks which tokens count as guests. The second
 * checks that the token's attribute map matches keys without regard to case, keeps the spelling of
 * the first insert, and returns keys in insertion order.
 */
package org.xx.armory.web.test;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.security.AuthenticationToken;

/**
 * test {@link org.xx.armory.security.AuthenticationToken}.
 */
public final class TestAuthenticationToken {

    @BeforeClass
    public static void initOnce() {
        // make log4j happy.
        BasicConfigurator.configure();
    }

    @Test
    public void testIsValid() {
        // A token is a guest exactly when its user id is empty (null counts as empty), whatever
        // the second argument is.
        final AuthenticationToken emptyIdToken = new AuthenticationToken("", false);
        final AuthenticationToken nullIdToken = new AuthenticationToken(null, true);
        final AuthenticationToken defToken = new AuthenticationToken("def", true);
        final AuthenticationToken kkkToken = new AuthenticationToken("kkkkkk", true);

        Assert.assertTrue(emptyIdToken.isGuest());
        Assert.assertTrue(nullIdToken.isGuest());
        Assert.assertFalse(defToken.isGuest());
        Assert.assertFalse(kkkToken.isGuest());
    }

    @Test
    public void testTokenMapKeySet() {
        final AuthenticationToken kkkToken = new AuthenticationToken("kkkkkk", true);
        kkkToken.put("mid", "");
        kkkToken.put("role", "aaa");
        // "Mid" differs from "mid" only in case, so the next two assertions require this put to
        // replace the value stored under "mid" rather than add a third key.
        kkkToken.put("Mid", "ddd");
        Assert.assertEquals("ddd", kkkToken.get("mid"));
        // The expected array fixes two things: "mid" keeps its first-inserted lower-case spelling,
        // and "role" follows it, so the key set must keep insertion order.
        Assert.assertArrayEquals(new String[] { "mid", "role" }, kkkToken.keySet().toArray(new String[0]));
    }
}
