/*
 * Lists import task states, each with its stored code, a resource key and a default Chinese label.
 * getName localizes the label through the hdtc-hrcc-business bundle, and getByStatus turns a
 * stored code back into its constant.
 */
package kd.hdtc.hrcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 文件导入任务执行状态（任务 taskstatus）；未执行与子任务的未执行同为 "0"
 */
public enum FileImportTaskDealStatusEnum {

    UN_EXECUTE("0", "FileImportTaskDealStatusEnum_0", "未执行"),
    EXECUTING("1", "FileImportTaskDealStatusEnum_1", "执行中"),
    COMPLETE("2", "FileImportTaskDealStatusEnum_2", "已完成"),
    ABORTED("3", "FileImportTaskDealStatusEnum_3", "已终止"),
    FAIL("4", "FileImportTaskDealStatusEnum_4", "失败"),
    VALIDATA("5", "FileImportTaskDealStatusEnum_5", "校验中");

    private final String status;
    private final String nameKey;
    private final String name;

    FileImportTaskDealStatusEnum(String status, String nameKey, String name) {
        this.status = status;
        this.nameKey = nameKey;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Loaded again on every call, so the label follows the current language; name serves as the
     * default text for the key.
     */
    public String getName() {
        return ResManager.loadKDString(name, nameKey, "hdtc-hrcc-business");
    }

    /**
     * 按状态编码取枚举，未知编码返回 null
     */
    public static FileImportTaskDealStatusEnum getByStatus(String status) {
        for (FileImportTaskDealStatusEnum statusEnum : values()) {
            // The stored code is the receiver of equals, so a null or unknown code falls through
            // to the null return.
            if (statusEnum.status.equals(status)) {
                return statusEnum;
            }
        }
        return null;
    }
}
