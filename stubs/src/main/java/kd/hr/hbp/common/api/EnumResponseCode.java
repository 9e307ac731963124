/*
 * Stand-in for the HR base platform's response codes (same codes as the base library's).
 */
package kd.hr.hbp.common.api;

public enum EnumResponseCode {

    FAIL_501("501");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
