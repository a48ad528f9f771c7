package org.xx.armory.commons.test;

import org.junit.Test;
import org.xx.armory.commons.DebugUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 本类提供了对 {@link DebugUtils} 的各种方法进行单元测试。
 */
@SuppressWarnings("JavaDoc")
public class TestDebugUtils {

    @Test
    public void testCompareString() {
        String s1 = "abc";
        String s2 = "a\u0006bc";
        String s3 = "\u0006abc";
        String s4 = "ab\u0006c";
        String s5 = "abc";

        // 这部分测试看打印的结果是否按照预想的那样。
        System.out.println(DebugUtils.compareString(s1, s2));
        System.out.println(DebugUtils.compareString(s1, s3));
        System.out.println(DebugUtils.compareString(s1, s4));
        System.out.println(DebugUtils.compareString(s1, s5));

        assertFalse(DebugUtils.compareString(s1, s2).isSame());
        assertFalse(DebugUtils.compareString(s1, s3).isSame());
        assertFalse(DebugUtils.compareString(s1, s4).isSame());
        assertTrue(DebugUtils.compareString(s1, s5).isSame());
    }

    @Test
    public void testDumpString() {
        String s1 = null;
        String s2 = "";
        String s3 = "\ufbef\u7734";
        String s4 = "abcdefghijklmnopqrst";

        assertEquals("[null]", DebugUtils.dumpString(s1));
        assertEquals("[size=0,]", DebugUtils.dumpString(s2));
        assertEquals("[size=2,\\ufbef\\u7734]", DebugUtils.dumpString(s3));
        assertEquals("[size=20,\\u0061\\u0062\\u0063\\u0064\\u0065\\u0066\\u0067\\u0068\\u0069\\u006a...]", DebugUtils.dumpString(s4));
    }
}
