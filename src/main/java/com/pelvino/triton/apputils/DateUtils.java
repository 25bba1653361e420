package com.pelvino.triton.apputils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Day comparison and time-of-day text for the chat view's date separators and message times.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * Same calendar year and day of year.
     */
    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 12-hour time in the device's zone, for example "09:05 PM".
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("hh:mm a").format(new Date(millis));
    }
}
