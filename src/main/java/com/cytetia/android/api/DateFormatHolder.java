package com.cytetia.android.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatHolder {
    /**
     * Returns fallback for a null or unparseable string, so optDate(null, 0) gives 0. Synchronized
     * with format, as the one SimpleDateFormat is not safe for threads that use it at once.
     */
    public static synchronized long optDate(String dateString, long fallback) {
        long date;
        try {
            date = dateString == null
                    ? fallback
                    : getDateFormatInstance().parse(dateString).getTime();
        } catch (ParseException e) {
            date = fallback;
        }

        return date;
    }

    public static synchronized String format(long time) {
        return getDateFormatInstance().format(new Date(time));
    }

    private static DateFormat getDateFormatInstance() {
        return DateFormatInstanceHolder.INSTANCE;
    }

    /**
     * The nested holder is not built until getDateFormatInstance first touches it.
     */
    private static class DateFormatInstanceHolder {
        /**
         * ZZZZ reads and writes a numeric zone offset such as +0000.
         */
        private static final DateFormat INSTANCE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
    }
}
