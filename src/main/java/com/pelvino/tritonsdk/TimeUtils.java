/*
 * Converts between epoch milliseconds and "yyyy-MM-dd HH:mm:ss" text using one shared formatter in
 * the default locale and time zone, and hands value encoding and decoding to ValueParser.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Used to format time
 */
public class TimeUtils {

    private static final String tag = "o";

    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());

    /**
     * Null, empty, "-1" and unparseable text all return defVal. Parsed values are whole seconds,
     * since the pattern has no milliseconds field.
     */
    protected static long parseTime(String timeText, long defVal) {
        try {
            if (TextUtils.isEmpty(timeText) || timeText.equals("-1"))
                return defVal;

            Date date = formatter.parse(timeText);
            return date.getTime();
        } catch (Exception ex) {
        }

        return defVal;
    }

    /**
     * Zero or negative times format the current time, whereas formatTimeOrDefault returns its
     * default for any value up to and including 1.
     */
    protected static String formatTime(long time) {
        if (time > 0) {
            Date date = new Date(time);
            return formatter.format(date);
        } else {
            Date date = new Date();
            return formatter.format(date);
        }
    }

    protected static String formatTimeOrDefault(long time, String defVal) {
        if (time <= 1)
            return defVal;

        Date date = new Date(time);
        return formatter.format(date);
    }

    protected static String encodeValue(String value) {
        return ValueParser.encode(value);
    }

    protected static String decodeValue(String value) {
        return ValueParser.decode(value);
    }
}
