/*
 * Yes/no flag for whether an import task has failed rows, stored as "1" or "0", with a display
 * label that getName loads from the hdtc-hrcc-business bundle on each call.
 */
package kd.hdtc.hrcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 文件导入任务是否有失败数据
 */
public enum FileImportTaskHasFailEnum {

    YES("1", "FileImportTaskHasFailEnum_0", "是"),
    NO("0", "FileImportTaskHasFailEnum_1", "否");

    private final String value;
    private final String nameKey;
    private final String name;

    FileImportTaskHasFailEnum(String value, String nameKey, String name) {
        this.value = value;
        this.nameKey = nameKey;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "hdtc-hrcc-business");
    }
}
