/*
 * Working replacement of the base library's response codes.
 */
package kd.hdtc.hrdbs.common.enums;

public enum EnumResponseCode {

    SUCCESS("200"),
    FAIL("500"),
    FAIL_501("501");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
