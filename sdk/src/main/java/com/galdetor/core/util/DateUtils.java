package com.galdetor.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * English names in GMT, as an HTTP date needs; null for a bad pattern.
     */
    public static String formatDate(long millis, String pattern) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(new Date(millis));
        } catch (Throwable t) {
            Logger.logException(t);
        }
        return null;
    }

    /**
     * Local time, for log lines.
     */
    public static String formatDateTime(long millis) {
        // Uses the device's default time zone, unlike formatDate, which always uses GMT.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /**
     * Midnight of the local day that holds millis.
     */
    public static long getDayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: 14:25:07.300 local time on the 5th gives 00:00:00.000 on the 5th.
        return calendar.getTimeInMillis();
    }

    /**
     * Midnight of the local day that many days later; calendar days, so a DST change keeps it at
     * midnight.
     */
    public static long addDaysStartOfDay(long millis, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayStart(millis));
        // A negative count moves backward. From 10:30 on the 5th, 2 gives midnight on the 7th and
        // -1 gives midnight on the 4th.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }
}
