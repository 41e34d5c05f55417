/*
 * Moves a date to the first or last millisecond of its own calendar day, in the JVM default time
 * zone.
 */
package kd.scmc.ccm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * @return 当天的开始时刻 00:00:00.000
     */
    public static Date getStartOfDay(Date date) {
        return atTime(date, 0, 0, 0, 0);
    }

    /**
     * @return 当天的结束时刻 23:59:59.999
     */
    public static Date getEndOfDay(Date date) {
        return atTime(date, 23, 59, 59, 999);
    }

    /**
     * Only the time fields are set, so year, month and day stay as they were; for example, 14:30
     * on a day becomes 23:59:59.999 of that same day.
     */
    private static Date atTime(Date date, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
