/*
 * Static helpers that build, convert and compare java.util.Calendar and Date values. Factory
 * methods create Calendars in the default or GMT zone with strict (non-lenient) field checking,
 * and most clear the milliseconds. Conversions copy the instant into a new Calendar rather than
 * changing the zone of the input. The day-difference methods work on raw epoch milliseconds: one
 * gives a fractional count, the other whole local calendar days.
 */
package org.xx.armory.commons;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTimeUtils {

    private DateTimeUtils() {
        assert false;
    }
    
    private static final String GMT_TIMEZONE_ID         = "GMT";
    private static final long   HOURS_PER_DAY           = 24L;
    private static final long   MINUTES_PER_HOUR        = 60L;
    private static final long   SECONDS_PER_MINUTE      = 60L;
    private static final long   MILISECONDS_PER_SECOND  = 1000L;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, a fixed day length used by both diffDays methods.
     */
    private static final long   MILISECONDS_PER_DAY     =
            HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILISECONDS_PER_SECOND;

    /**
     * 创建当地日期时间(不能修改时间对象的时区)。
     */
    public static Calendar createLocalDate(int year, int month, int day) {
        return createLocalDate(year, month, day, 0, 0, 0);
    }

    /**
     * 创建当地日期时间(不能修改时间对象的时区)。
     */
    public static Calendar createLocalDate(int year, int month, int day, int hour, int minute, int second) {

        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        // Month is zero-based as in Calendar (0 is January); with leniency off, an out-of-range
        // value such as day 31 in month 3 throws when the fields are next computed, not at this
        // call.
        c.set(year, month, day, hour, minute, second);
        // set(...) keeps the milliseconds of the current time, so they are cleared to give an
        // exact value.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * 创建GMT时间(不能修改时间对象的时区)。
     */
    public static Calendar createGMTDate(int year, int month, int day) {
        return createGMTDate(year, month, day, 0, 0, 0);
    }

    /**
     * 创建GMT时间(不能修改时间对象的时区)。
     */
    public static Calendar createGMTDate(int year, int month, int day, int hour, int minute, int second) {

        Calendar c = Calendar.getInstance();
        // The zone is set before the fields, so year to second are read as GMT wall-clock values.
        c.setTimeZone(TimeZone.getTimeZone(GMT_TIMEZONE_ID));
        c.setLenient(false);
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * 创建当地日期时间(不能修改时间对象的时区)。
     */
    public static Calendar createLocalDate(
            int year, int month, int day, int hour, int minute, int second, int mills) {

        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, mills);
        return c;
    }

    /**
     * 取当前本地时间(毫秒部分置为0)。
     */
    public static Calendar now() {
        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        // Only the milliseconds are cleared; the seconds keep their current value.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * 转换成本地时间(不能修改时间对象的时区)。
     *
     * @param c
     *            - 需要转换的时间值。
     * @return 本地时间。
     */
    public static Calendar toLocal(Calendar c) {
        Validators.notNull(c, "c");

        Calendar rc = Calendar.getInstance();
        rc.setLenient(false);
        // A new Calendar in the default zone receives the same instant, so the input keeps its own
        // zone and fields.
        rc.setTime(c.getTime());
        return rc;
    }

    /**
     * 转换成GMT时间(不能修改时间对象的时区)。
     *
     * @param c
     *            - 需要转换的时间值。
     * @return GMT时间。
     */
    public static Calendar toGMT(Calendar c) {
        Validators.notNull(c, "c");

        // As in toLocal, only the instant is copied, here into a new GMT Calendar.
        Calendar rc = Calendar.getInstance(TimeZone.getTimeZone(GMT_TIMEZONE_ID));
        rc.setLenient(false);
        rc.setTime(c.getTime());
        return rc;
    }

    /**
     * 转换为SQL时间戳。
     *
     * @param c
     *            - 需要转换的时间值
     * @return Timestamp类型对象
     */
    public static Timestamp toTimestamp(Calendar c) {
        Validators.notNull(c, "c");
        // Millisecond precision carries over; the Calendar's zone is not kept, because Timestamp
        // holds only an instant.
        return new Timestamp(c.getTime().getTime());
    }

    /**
     * 获取指定月份/年份的天数。
     */
    public static int daysOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        // This Calendar stays lenient, so month 12 rolls over to January of the next year; day 1
        // is valid in any month.
        c.set(year, month, 1, 0, 0, 0);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取指定日期所在月份的天数。
     */
    public static int daysOfMonth(Date d) {
        if ( d == null ) {
            throw new NullPointerException();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 通过传入的时间值复制一个新的时间对象。
     */
    public static Calendar copy(Calendar c, int year, int month, int day, int hour, int minute, int second) {
        return copy(c, year, month, day, hour, minute, second, 0);
    }

    /**
     * 通过传入的时间值复制一个新的时间对象。
     * 取值为-1的字段沿用原时间对象(为null时为当前时间)的对应字段。
     */
    public static Calendar copy(
            Calendar c, int year, int month, int day, int hour, int minute, int second, int mills) {

        Calendar cc = ( c == null ) ? Calendar.getInstance() : c;
        // The result uses the source's zone, or the default zone when c is null.
        Calendar rc = Calendar.getInstance(cc.getTimeZone());

        rc.setLenient(false);

        // A value of -1 takes the source field, e.g. copy(c, -1, -1, -1, 0, 0, 0) keeps c's date
        // at 00:00:00.000.
        rc.set(
                (year   == -1) ?    cc.get(Calendar.YEAR)   : year,
                (month  == -1) ?    cc.get(Calendar.MONTH)  : month,
                (day    == -1) ?    cc.get(Calendar.DATE)   : day,
                (hour   == -1) ?    cc.get(Calendar.HOUR_OF_DAY) : hour,
                (minute == -1) ?    cc.get(Calendar.MINUTE) : minute,
                (second == -1) ?    cc.get(Calendar.SECOND) : second
        );
        // Set explicitly because the new instance otherwise holds the milliseconds of the current
        // time.
        rc.set(Calendar.MILLISECOND, (mills == -1) ? cc.get(Calendar.MILLISECOND) : mills);

        return rc;
    }

    /**
     * 计算两个时间对象的天数差量(支持时间没有被截断(truncated)的情况)。
     *
     * @param d1 - 被减数
     * @param d2 - 减数
     * @return 天数差量
     */
    public static double diffDays(Date d1, Date d2) {
        Validators.notNull(d1, "d1");
        Validators.notNull(d2, "d2");
        // Plain instant difference: two instants 36 hours apart give 1.5, and the result is
        // negative when d1 is earlier.
        return (d1.getTime() - d2.getTime()) / (double)MILISECONDS_PER_DAY;
    }

    /**
     * 计算两个时间对象按本地日期的整天数差量。
     *
     * @param d1 - 被减数
     * @param d2 - 减数
     * @return 天数差量
     */
    public static double diffDays2(Date d1, Date d2) {
        Validators.notNull(d1, "d1");
        Validators.notNull(d2, "d2");

        TimeZone tz = TimeZone.getDefault();
        // Each offset is taken at its own instant, so it includes the daylight-saving shift in
        // force at that moment.
        long oft1 = tz.getOffset(d1.getTime());
        long oft2 = tz.getOffset(d2.getTime());
        // Adding the offset turns each instant into local wall-clock time, and floorDiv gives its
        // local day number, rounding down before the epoch too; e.g. 23:00 and 01:00 on the next
        // local day give 1.0 although they are two hours apart.
        return Math.floorDiv(d1.getTime() + oft1, MILISECONDS_PER_DAY) -
               Math.floorDiv(d2.getTime() + oft2, MILISECONDS_PER_DAY);
    }

}
