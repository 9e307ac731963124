/*
 * Working replacement of the base library's shared filters. They are shared objects: pass them in
 * filter arrays, do not join other conditions onto them.
 */
package kd.hdtc.hrdbs.common.constants;

import kd.bos.orm.query.QFilter;

public class QFilterConstants {

    /**
     * 已启用：enable = "1"
     */
    public static final QFilter Q_ENABLE = new QFilter("enable", "=", "1");

    /**
     * 系统预置：issyspreset = "1"（布尔字段按真值比较）
     */
    public static final QFilter Q_PRESET = new QFilter("issyspreset", "=", "1");
}
