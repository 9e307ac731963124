/*
 * Stand-in for the host platform's logic operator joining filter rows.
 */
package kd.bos.entity.filter;

public enum LogicOperate {
    AND,
    OR
}
