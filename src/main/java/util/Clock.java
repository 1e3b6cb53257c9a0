/*
 * Declares current-time reading, formatting with a default or given pattern, conversion between
 * long times and Calendar objects, and differences between two times.
 */
package util;

import java.util.Calendar;

/**
 * Time and calendar helpers.
 */
public interface Clock {
    long currentTime();

    String format(long time);

    String format(long time, String pattern);

    Calendar toCalendar(long time, long offset);

    void setTime(long time, Calendar calendar);

    long difference(long start, long end);

    String format(Calendar calendar, String pattern);

    Calendar getCalendar();
}
