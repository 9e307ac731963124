/*
 * Holds shared string constants; the private constructor stops anyone creating an instance.
 */
package kd.hdtc.hrcc.common.constants;

/**
 * @description 配置项常量
 */
public class ConfigItemConstants {

    /**
     * 双引号
     */
    public static final String DOUBLE_QUOTATION_MARKS = "\"";

    private ConfigItemConstants() {
    }
}
