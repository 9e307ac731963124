/*
 * Working replacement of the base library's date helper.
 */
package kd.hdtc.hrdbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    public static Date getNowDateTime() {
        return new Date();
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD_HH_MM_SS);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
