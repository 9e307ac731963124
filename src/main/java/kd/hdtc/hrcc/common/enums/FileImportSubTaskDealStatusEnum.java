/*
 * Maps subtask processing states to their stored string codes; getStatus gives the value to write
 * or compare.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * @description 文件导入子任务处理状态（successentryentity.dealstatus）；子任务以 "0" 创建
 */
public enum FileImportSubTaskDealStatusEnum {

    UN_EXECUTE("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String status;

    FileImportSubTaskDealStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
