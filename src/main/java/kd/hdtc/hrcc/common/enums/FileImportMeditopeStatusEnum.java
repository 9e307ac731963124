/*
 * Gives the staging table status codes as strings; the values are not contiguous, so compare them
 * through getStatus, never by ordinal.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * @description 迁移中间表（hrcc_fileimpcachet）处理状态；执行结果处写入子任务状态的 "1" 成功、"2" 失败
 */
public enum FileImportMeditopeStatusEnum {

    UN_IMPORT("0"),
    EXECUTING("3"),
    UN_IMPORT_ROLLBACK_SUCCESS("4");

    private final String status;

    FileImportMeditopeStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
