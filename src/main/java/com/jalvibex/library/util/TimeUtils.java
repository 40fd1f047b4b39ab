package com.jalvibex.library.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 times in UTC with milliseconds, as the server sends and takes them.
 */
public final class TimeUtils {
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private TimeUtils() {
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String toIsoString(long timestamp) {
        return isoFormat().format(new Date(timestamp));
    }

    public static String formatTime(long timestamp) {
        return toIsoString(timestamp);
    }

    /**
     * Null gives null.
     */
    public static String formatTime(Long timestamp) {
        return timestamp == null ? null : toIsoString(timestamp);
    }

    /**
     * Unparsable text gives 0.
     */
    public static long parseTime(String iso) {
        if (iso == null) {
            return 0;
        }
        try {
            return isoFormat().parse(iso).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Local time fields (month from 0) to epoch milliseconds; null fields count as 0, a null day
     * as 1.
     */
    public static long toTimestamp(int year, int month, Integer day, Integer hour, Integer minute, Integer second, Integer millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day == null ? 1 : day, hour == null ? 0 : hour, minute == null ? 0 : minute, second == null ? 0 : second);
        calendar.set(Calendar.MILLISECOND, millis == null ? 0 : millis);
        return calendar.getTimeInMillis();
    }
}
