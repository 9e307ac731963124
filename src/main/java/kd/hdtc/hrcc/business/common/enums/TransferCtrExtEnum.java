/*
 * Pairs control extension suffixes with the intermediate-table field they use, and every constant
 * here maps to FDATAID.
 */
package kd.hdtc.hrcc.business.common.enums;

public enum TransferCtrExtEnum {

    /**
     * 扩展编码 = 中间表字段名称
     */
    CTR_EXT_USEREG("USEREG", "FDATAID"),
    CTR_EXT_EXC("EXC", "FDATAID"),
    CTR_EXT_U("_U", "FDATAID"),
    ;
    private final String extSuffix;
    private final String extFieldName;

    TransferCtrExtEnum(String extSuffix, String extFieldName) {
        this.extSuffix = extSuffix;
        this.extFieldName = extFieldName;
    }

    public String getExtSuffix() {
        return extSuffix;
    }

    public String getExtFieldName() {
        return extFieldName;
    }

    /**
     * Returns the field name of the first constant whose suffix equals extSuffix, or "" when none
     * does.
     */
    public static String getExtTableFieldName(String extSuffix) {
        for (TransferCtrExtEnum ctrExtEnum : TransferCtrExtEnum.values()) {
            if (ctrExtEnum.getExtSuffix().equals(extSuffix)) {
                return ctrExtEnum.getExtFieldName();
            }
        }
        return "";
    }

}
