/*
 * Pins the exact text that ObjectDumper.dump produces for null, boxed primitives, strings,
 * characters, arrays, maps, a JDK collection and a private nested object. Strings are
 * double-quoted and chars single-quoted. Arrays print their element type and length before the
 * bracketed items. Maps and objects print a simple class name followed by key:value pairs in
 * braces.
 */
package org.xx.armory.commons.test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.ObjectDumper;

import static org.junit.Assert.assertEquals;

/**
 * 本类实现了对 ObjectDumper 的单元测试。
 */
@SuppressWarnings("JavaDoc")
public final class TestObjectDumper {
    /*----------------------------------------------------------------------+
     | SampleObject                                                          |
     +----------------------------------------------------------------------*/

    private static final class SampleObject {
        /**
         * Five fields of different kinds let one dump cover an int, a String, a Date, a BigDecimal
         * and a Calendar.
         */
        private int f1;
        private String f2;
        private Date f3;
        private BigDecimal f4;
        private Calendar f5;

        public SampleObject(int f1, String f2, Date f3) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            // For f1 = 0 this is 0 * 0.5, a BigDecimal that prints as "0" in the expected text.
            this.f4 = new BigDecimal(f1 * 0.5);

            Calendar c = Calendar.getInstance();

            c.setTime(f3);
            // The Calendar is the Date moved two years forward in the default zone: June 25, 1997
            // becomes June 25, 1999.
            c.add(Calendar.YEAR, 2);

            f5 = c;
        }
    }

    /*----------------------------------------------------------------------+
     | 初始化                                                                |
     +----------------------------------------------------------------------*/

    @BeforeClass
    public static void initOnce() {
        BasicConfigurator.configure();
    }

    /*----------------------------------------------------------------------+
     | 测试方法                                                              |
     +----------------------------------------------------------------------*/

    @Test
    public void testNull() {
        assertEquals("null", ObjectDumper.dump(null));
    }

    @Test
    public void testPrimitive() {
        assertEquals("1", ObjectDumper.dump(1));
        assertEquals("15.25", ObjectDumper.dump(15.25));
        assertEquals("\"abc\"", ObjectDumper.dump("abc"));
        assertEquals("'d'", ObjectDumper.dump('d'));
        assertEquals("true", ObjectDumper.dump(true));
    }

    @Test
    public void testArray() {
        assertEquals("int(4)[2,3,4,5]", ObjectDumper.dump(new int[]{2, 3, 4, 5}));
        assertEquals("String(4)[\"om\",\"dddk\",\"rui\",\"abas.\"]", ObjectDumper.dump(new String[]{"om", "dddk", "rui", "abas."}));
        // BigDecimal arrays are labelled "decimal" rather than with the class name, and each value
        // prints as written.
        assertEquals("decimal(3)[25.34,56.21,1009.2352365]", ObjectDumper.dump(new BigDecimal[]{
                new BigDecimal("25.34"), new BigDecimal("56.21"), new BigDecimal("1009.2352365")
        }));
    }

    @Test
    public void testMap() {
        Map<Object, Object> map1 = new LinkedHashMap<>();

        map1.put("a", 25L);
        map1.put("b", "def");
        map1.put(35, new BigDecimal("775.335"));

        // A LinkedHashMap keeps insertion order, so the expected text can list a, b and 35 in that
        // order. Keys print unquoted, the String value is quoted, and the Long has no suffix.
        assertEquals("LinkedHashMap{a:25,b:\"def\",35:775.335}", ObjectDumper.dump(map1));
    }

    /**
     * The fields of a JDK class cannot be opened on Java 9 and later; dumping it must not throw.
     */
    @Test
    public void testJdkObject() {
        // Only the first ten characters, "ArrayList{", are compared, so the test checks the
        // class-name prefix and that dump returns.
        assertEquals("ArrayList{", ObjectDumper.dump(new java.util.ArrayList<>(java.util.Arrays.asList(1, 2))).substring(0, 10));
    }

    @Test
    public void testObject() {
        Calendar c1 = Calendar.getInstance();

        // Month 5 is June; set leaves the milliseconds from the current time, so the next line
        // zeroes them to fix the instant.
        c1.set(1997, 5, 25, 12, 41, 40);
        c1.set(Calendar.MILLISECOND, 0);

        SampleObject so1 = new SampleObject(0, "This is a comment", c1.getTime());

        // Date and Calendar values print as the type name followed by the Date text in quotes; the
        // CST abbreviation in the expected string matches only when the default time zone prints
        // that way.
        assertEquals("SampleObject{f1:0,f2:\"This is a comment\",f3:Date\"Wed Jun 25 12:41:40 CST 1997\",f4:0,f5:Calendar\"Fri Jun 25 12:41:40 CST 1999\"}", ObjectDumper.dump(so1));
    }

}
