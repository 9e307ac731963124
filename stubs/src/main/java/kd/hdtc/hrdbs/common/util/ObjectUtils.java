/*
 * Working replacement of the base library's object helper: null, empty text, collection, map or
 * array count as empty.
 */
package kd.hdtc.hrdbs.common.util;

public class ObjectUtils extends kd.bos.dataentity.utils.ObjectUtils {
}
