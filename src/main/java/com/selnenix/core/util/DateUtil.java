package com.selnenix.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Now in the branch's time zone, as the backend writes dates: yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentDate(String timeZone) {
        // A new formatter is made on each call, as SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Null keeps the JVM's default zone; an unknown id gives GMT.
        if (timeZone != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date());
    }
}
