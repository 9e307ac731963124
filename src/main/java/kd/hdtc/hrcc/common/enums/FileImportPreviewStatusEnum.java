/*
 * Provides the pre-import check outcome codes as strings, "1" for success and "2" for failure.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * @description 文件导入前置校验状态
 */
public enum FileImportPreviewStatusEnum {

    SUCCESS("1"),
    FAIL("2");

    private final String status;

    FileImportPreviewStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
