/*
 * Working replacement of the base library's conversion helper: null stays null.
 */
package kd.hdtc.hrdbs.common.util;

public class ConvertUtils {

    public static Long toLong(Object value) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
