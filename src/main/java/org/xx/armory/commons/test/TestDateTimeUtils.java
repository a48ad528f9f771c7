/*
 * Checks DateTimeUtils against java.util.Calendar. The factory methods must give calendars whose
 * fields read back exactly as passed, in either the default zone or GMT, and conversions and
 * copies must keep the instant. Month arguments use Calendar's zero-based numbering, so 10 is
 * November and daysOfMonth(2000, 1) is February. Day differences are checked both as fractional
 * spans of elapsed time and as whole-day results. Each test builds its own calendars, so no test
 * depends on another's state.
 */
package org.xx.armory.commons.test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * 本类提供了对日期时间类的各种封装方法进行测试。
 */
@SuppressWarnings("JavaDoc")
public final class TestDateTimeUtils {

    @Test
    public void testCreateLocalDate() {
        // The six-argument form sets both date and time; the date-only form below must leave hour,
        // minute and second at zero, as asserted.
        Calendar c1 = DateTimeUtils.createLocalDate(2001, 10, 5, 6, 52, 33);

        assertEquals(2001, c1.get(Calendar.YEAR));
        // The month comes back as 10 in Calendar.MONTH, so the factory applies no one-based shift.
        assertEquals(10, c1.get(Calendar.MONTH));
        assertEquals(5, c1.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, c1.get(Calendar.HOUR_OF_DAY));
        assertEquals(52, c1.get(Calendar.MINUTE));
        assertEquals(33, c1.get(Calendar.SECOND));
        // The result must equal the JVM default zone by equals, so the local variants may not pin
        // a fixed zone.
        assertEquals(TimeZone.getDefault(), c1.getTimeZone());

        Calendar c2 = DateTimeUtils.createLocalDate(1998, 7, 26);

        assertEquals(1998, c2.get(Calendar.YEAR));
        assertEquals(7, c2.get(Calendar.MONTH));
        assertEquals(26, c2.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, c2.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c2.get(Calendar.MINUTE));
        assertEquals(0, c2.get(Calendar.SECOND));
        assertEquals(TimeZone.getDefault(), c2.getTimeZone());
    }

    @Test
    public void testCreateGMTDate() {
        Calendar c1 = DateTimeUtils.createGMTDate(2001, 10, 5, 6, 52, 33);

        assertEquals(2001, c1.get(Calendar.YEAR));
        assertEquals(10, c1.get(Calendar.MONTH));
        assertEquals(5, c1.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, c1.get(Calendar.HOUR_OF_DAY));
        assertEquals(52, c1.get(Calendar.MINUTE));
        assertEquals(33, c1.get(Calendar.SECOND));
        // In the GMT variant the same wall-clock fields must read back in the GMT zone, whatever
        // zone the test machine uses.
        assertEquals(TimeZone.getTimeZone("GMT"), c1.getTimeZone());

        Calendar c2 = DateTimeUtils.createGMTDate(1998, 7, 26);

        assertEquals(1998, c2.get(Calendar.YEAR));
        assertEquals(7, c2.get(Calendar.MONTH));
        assertEquals(26, c2.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, c2.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c2.get(Calendar.MINUTE));
        assertEquals(0, c2.get(Calendar.SECOND));
        assertEquals(TimeZone.getTimeZone("GMT"), c2.getTimeZone());
    }

    @Test
    public void testDaysOfMonth() {
        // 2000 is divisible by 400, so it is a leap year and month 1 (February) must give 29;
        // months 0, 2 and 3 give 31, 31 and 30.
        assertEquals(31, DateTimeUtils.daysOfMonth(2000, 0));
        assertEquals(29, DateTimeUtils.daysOfMonth(2000, 1));
        assertEquals(31, DateTimeUtils.daysOfMonth(2000, 2));
        assertEquals(30, DateTimeUtils.daysOfMonth(2000, 3));
    }

    @Test
    public void testGMTAndLocalDate() {
        Calendar c1 = DateTimeUtils.createGMTDate(2001, 10, 5, 6, 52, 33);
        Calendar c2 = DateTimeUtils.createLocalDate(2001, 10, 5, 6, 52, 33);

        // The same wall-clock fields in two zones name the same instant only when the zones are
        // equal; with a GMT default the first branch runs, otherwise the second.
        if (c1.getTimeZone().equals(c2.getTimeZone())) {
            assertEquals(c1.getTime(), c2.getTime());
        } else {
            assertNotEquals(c1.getTime(), c2.getTime());
        }
    }

    @Test
    public void testNow() {
        assertNotNull(DateTimeUtils.now());
    }

    @Test
    public void testToGMT() {
        Calendar c1 = Calendar.getInstance();
        // toGMT must change only the zone, so the millisecond instant compared below stays the
        // same.
        Calendar d1 = DateTimeUtils.toGMT(c1);

        assertEquals(TimeZone.getTimeZone("GMT"), d1.getTimeZone());
        assertEquals(c1.getTime().getTime(), d1.getTime().getTime());
    }

    @Test
    public void testToLocal() {
        Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // This is the reverse of testToGMT: a GMT calendar moved to the default zone keeps its
        // instant.
        Calendar d1 = DateTimeUtils.toLocal(c1);

        assertEquals(TimeZone.getDefault(), d1.getTimeZone());
        assertEquals(c1.getTime().getTime(), d1.getTime().getTime());
    }

    @Test
    public void testCopy() {
        Calendar c1 = Calendar.getInstance();
        // Passing -1 for year, month and day keeps those fields from c1, while hour, minute and
        // second are replaced by 21, 5 and 43.
        Calendar c2 = DateTimeUtils.copy(c1, -1, -1, -1, 21, 5, 43);

        assertEquals(c1.get(Calendar.YEAR), c2.get(Calendar.YEAR));
        assertEquals(c1.get(Calendar.MONTH), c2.get(Calendar.MONTH));
        assertEquals(c1.get(Calendar.DATE), c2.get(Calendar.DATE));
        assertEquals(21, c2.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, c2.get(Calendar.MINUTE));
        assertEquals(43, c2.get(Calendar.SECOND));

        // 列出一些无效的日期，核实 copy 方法是否能够检测出来：
        Calendar c3 = Calendar.getInstance();

        // Month 1 is February, which has no 30th day, so this date must raise
        // IllegalArgumentException; the try wraps both copy and getTime, so either call may throw
        // it.
        try {
            DateTimeUtils.copy(c3, 1997, 1, 30, 5, 26, 32).getTime();
            fail("Cannot copy a illegal date.");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    /**
     * -1 for the milliseconds keeps them from the source calendar as well.
     */
    @Test
    public void testCopyKeepsMillis() {
        Calendar c1 = DateTimeUtils.createLocalDate(2001, 10, 5, 6, 52, 33, 125);
        // Every field is passed as -1, so the copy must equal the source to the millisecond,
        // including the 125 given at creation.
        Calendar c2 = DateTimeUtils.copy(c1, -1, -1, -1, -1, -1, -1, -1);

        assertEquals(c1.getTimeInMillis(), c2.getTimeInMillis());
    }

    @Test
    public void testDiffDays() {
        Date d1 = DateTimeUtils.createGMTDate(1997, Calendar.DECEMBER, 5).getTime();
        Date d2 = DateTimeUtils.createGMTDate(1997, Calendar.DECEMBER, 6).getTime();
        Date d3 = DateTimeUtils.createGMTDate(1997, Calendar.DECEMBER, 4).getTime();
        Date d4 = DateTimeUtils.createGMTDate(1997, Calendar.DECEMBER, 7, 12, 0, 0).getTime();

        // diffDays returns first minus second in days: December 5 minus December 6 is -1, minus
        // December 4 is +1, and minus December 7 at noon is -2.5, a span of 60 hours.
        assertEquals(-1.0, DateTimeUtils.diffDays(d1, d2), 0.001);
        assertEquals(1.0, DateTimeUtils.diffDays(d1, d3), 0.001);
        assertEquals(-2.5, DateTimeUtils.diffDays(d1, d4), 0.001);
    }

    @Test
    public void testDiffDays2() {
        Date d1 = DateTimeUtils.createLocalDate(1997, Calendar.DECEMBER, 5, 12, 33, 54).getTime();
        Date d2 = DateTimeUtils.createLocalDate(1997, Calendar.DECEMBER, 5, 5, 16, 57).getTime();
        Date d3 = DateTimeUtils.createLocalDate(1997, Calendar.DECEMBER, 4, 2, 16, 12).getTime();
        Date d4 = DateTimeUtils.createLocalDate(1997, Calendar.DECEMBER, 7, 12, 0, 0).getTime();

        // diffDays2 gives whole days: these pairs must give 0, 1 and -2, although the elapsed
        // spans are about 0.3, 1.4 and -1.98 days.
        assertEquals(0, DateTimeUtils.diffDays2(d1, d2), 0.001);
        assertEquals(1, DateTimeUtils.diffDays2(d1, d3), 0.001);
        assertEquals(-2, DateTimeUtils.diffDays2(d1, d4), 0.001);
    }

}
