package kd.hdtc.hrcc.common.enums;

/**
 * @description 配置项转储数据的字段类型：决定 FieldBo 的字段值形态
 */
public enum EntityPropertyTypeEnum {

    /**
     * 普通字段：字段值即属性值（日期为毫秒数）
     */
    COMMON_PROP("common"),
    /**
     * 多语言文本：字段值为 语言编码-文本 的 FieldBo 列表
     */
    MUL_LANG_TEXT_PROP("mullangtext"),
    /**
     * 基础资料（含上级、分类F7）：字段值为 id、number 的 FieldBo 列表，引用id另存于 relF7IdVal
     */
    BASE_DATA_PROP("basedata"),
    /**
     * 多选基础资料：字段值为行数据列表，每行含 pkid 与 fbasedataid
     */
    MUL_BASE_DATA_PROP("mulbasedata"),
    /**
     * 分录：字段值为分录行数据列表
     */
    ENTRY_PROP("entry"),
    /**
     * 子分录：字段值为子分录行数据列表
     */
    SUB_ENTRY_PROP("subentry");

    private final String type;

    EntityPropertyTypeEnum(String type) {
        this.type = type;
    }

    public String getByType() {
        return type;
    }
}
