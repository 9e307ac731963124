/*
 * Working replacement of the base library's dynamic-object helper for big text: a big-text field
 * is a pair, <field> holding the first 255 characters and <field>_tag the whole text.
 */
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    private static final int SHORT_LENGTH = 255;

    public static String getBigText(DynamicObject dynamicObject, String field) {
        String text = dynamicObject.getString(field + "_tag");
        return text == null || text.isEmpty() ? dynamicObject.getString(field) : text;
    }

    public static void setBigText(DynamicObject dynamicObject, String field, String text) {
        dynamicObject.set(field, text == null || text.length() <= SHORT_LENGTH ? text : text.substring(0, SHORT_LENGTH));
        dynamicObject.set(field + "_tag", text);
    }
}
