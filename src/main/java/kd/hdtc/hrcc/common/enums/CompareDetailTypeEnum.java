/*
 * Tags compared items as added, modified, deleted or identical.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * @description 数据比较详情类型：新增、修改、删除、相同
 */
public enum CompareDetailTypeEnum {

    ADD,
    MODIFY,
    DELETE,
    SAME
}
