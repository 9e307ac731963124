/*
 * Working replacement of the base library's string helper; commons-lang3 does the work.
 */
package kd.hdtc.hrdbs.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
