/*
 * Maps where a field sits in an entity to the lowercase code string that getValue returns.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * @description 字段在实体中的位置：单据头、分录、子分录（附件删除来源）
 */
public enum EntityFieldSourceEnum {

    HEAD("head"),
    ENTRY("entry"),
    SUB_ENTRY("subentry");

    private final String value;

    EntityFieldSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
