/*
 * Tells import tasks from delete tasks by the stored code "0" or "1", supplies a localized name
 * for each type, and turns a stored code back into its constant.
 */
package kd.hdtc.hrcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 文件导入任务类型（tasktype）：导入、删除
 */
public enum FileImportTaskTypeEnum {

    IMPORT("0", "FileImportTaskTypeEnum_0", "导入"),
    DELETE("1", "FileImportTaskTypeEnum_1", "删除");

    private final String type;
    private final String nameKey;
    private final String name;

    FileImportTaskTypeEnum(String type, String nameKey, String name) {
        this.type = type;
        this.nameKey = nameKey;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "hdtc-hrcc-business");
    }

    /**
     * 按类型编码取枚举，未知编码返回 null
     */
    public static FileImportTaskTypeEnum getByType(String type) {
        for (FileImportTaskTypeEnum typeEnum : values()) {
            // Linear scan over both constants; a null or unrecognized code returns null, so
            // callers must check the result before using it.
            if (typeEnum.type.equals(type)) {
                return typeEnum;
            }
        }
        return null;
    }
}
