/*
 * Maps the file import field type codes "1", "2" and "3" to picture, attachment field and
 * attachment panel, and gives a linear lookup from a code back to its constant.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * @description 文件导入目标字段类型（子场景 fieldtype）：图片字段、附件字段、附件面板
 */
public enum FileFieldTypeEnum {

    PICTURE("1"),
    ATTACHMENT_FIELD("2"),
    ATTACHMENT_PANEL("3");

    private final String type;

    FileFieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 按类型编码取枚举，未知编码返回 null
     */
    public static FileFieldTypeEnum getBizModelTypeByLevel(String type) {
        for (FileFieldTypeEnum typeEnum : values()) {
            // The stored code is the receiver of equals, so a null argument yields null rather
            // than throwing.
            if (typeEnum.type.equals(type)) {
                return typeEnum;
            }
        }
        return null;
    }
}
