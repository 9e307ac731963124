/*
 * Carries the stored failure type code, "0" for validation failures and "1" for execution
 * failures.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * @description 文件导入失败类型（failentryentity.failtype）：校验失败、执行失败
 */
public enum FileImportFailTypeEnum {

    VALID_FAIL("0"),
    EXECUTE_FAIL("1");

    private final String value;

    FileImportFailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
