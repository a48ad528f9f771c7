/*
 * Pins PathUtils.join and PathUtils.relative on null, empty and slash-variant input. join treats
 * null and empty segments as absent and builds one absolute path with single slashes. relative
 * gives the path to a target as seen from the directory that holds the base's last segment.
 */
package org.xx.armory.commons.test;

import org.junit.Test;
import org.xx.armory.commons.PathUtils;

import static org.junit.Assert.assertEquals;

/**
 * 本类提供了对 {@link PathUtils} 提供的各种功能进行正常或反向测试。
 */
@SuppressWarnings("JavaDoc")
public class TestPathUtils {

    @Test
    public void testJoinNull() {
        // The cast passes a null array rather than an array holding null; both, and any mix of
        // null and empty segments, give "".
        assertEquals("", PathUtils.join((String[]) null));
        assertEquals("", PathUtils.join(null, null, null));
        assertEquals("", PathUtils.join(null, "", null));
        assertEquals("", PathUtils.join("", null, ""));
    }

    @Test
    public void testJoinSome() {
        // Leading and trailing slashes on each segment are dropped and the result gets one leading
        // slash, so "web", "/web" and "abc/" all lead to the same "/web/abc".
        assertEquals("/web", PathUtils.join(null, "web"));
        assertEquals("/web", PathUtils.join("web"));

        assertEquals("/web/abc", PathUtils.join("web", null, "abc"));
        assertEquals("/web/abc", PathUtils.join("/web", null, "abc"));
        assertEquals("/web/abc", PathUtils.join("web", null, "/abc"));
        assertEquals("/web/abc", PathUtils.join("/web", null, "/abc"));
        assertEquals("/web/abc", PathUtils.join("web", null, "abc/"));
        assertEquals("/web/abc", PathUtils.join("/web", null, "abc/"));
        assertEquals("/web/abc", PathUtils.join("web", null, "/abc/"));
        assertEquals("/web/abc", PathUtils.join("/web", null, "/abc/"));

        assertEquals("/web/abc", PathUtils.join("web", "abc"));
        assertEquals("/web/abc", PathUtils.join("/web", "abc"));
        assertEquals("/web/abc", PathUtils.join("web", "/abc"));
        assertEquals("/web/abc", PathUtils.join("/web", "/abc"));

        assertEquals("/web/def/abc", PathUtils.join("web", "def", "abc"));
        assertEquals("/web/def/abc", PathUtils.join("/web", "def/", "abc"));
        assertEquals("/web/def/abc", PathUtils.join("web", "/def", "/abc"));
        assertEquals("/web/def/abc", PathUtils.join("/web", "/def/", "/abc"));
    }

    @Test
    public void testRelativeNull() {
        // Null and empty are treated alike for either argument; with an empty base, "/abc" becomes
        // "abc".
        assertEquals("", PathUtils.relative("", ""));
        assertEquals("", PathUtils.relative("", null));
        assertEquals("", PathUtils.relative(null, ""));
        assertEquals("abc", PathUtils.relative("", "/abc"));
        assertEquals("", PathUtils.relative("/abc", null));
        // The base "/abc/def" sits in directory "/abc", so reaching the empty root path takes one
        // "..".
        assertEquals("..", PathUtils.relative("/abc/def", ""));
        assertEquals("abc", PathUtils.relative(null, "/abc"));
    }

    @Test
    public void testRelativeSome() {
        assertEquals("abc", PathUtils.relative("/abc", "/abc"));
        assertEquals("def", PathUtils.relative("/def", "/def"));
        // A target without a leading slash gives the same "web/abc" that "/web/abc" gives further
        // down.
        assertEquals("web/abc", PathUtils.relative("/def", "web/abc"));
        assertEquals("abc", PathUtils.relative("/def", "/abc"));
        // The base "/web/def" has directory "/web", so the sibling "/web/abc" is just "abc"; the
        // same reasoning makes "/abc" to "/abc" give "abc".
        assertEquals("abc", PathUtils.relative("/web/def", "/web/abc"));
        assertEquals("../abc", PathUtils.relative("/web/def", "/abc"));
        assertEquals("web/abc", PathUtils.relative("/def", "/web/abc"));
        assertEquals("../web2/abc", PathUtils.relative("/web/def", "/web2/abc"));
        // From directory "/web/p1", one ".." reaches "/web" and then "abc" follows; the target
        // "/web/p2/abc" gives "../p2/abc".
        assertEquals("../abc", PathUtils.relative("/web/p1/def", "/web/abc"));
        assertEquals("../p2/abc", PathUtils.relative("/web/p1/def", "/web/p2/abc"));
        assertEquals("p2/abc", PathUtils.relative("/web/def", "/web/p2/abc"));
    }

}
