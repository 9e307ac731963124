/*
 * Mutable holder for one entry of a preset packaging scheme: the entry and item ids, the
 * configuration item number, and a filter given as expression text, comparison type and field
 * name. Each setter stores its value as given, with no checks, so null strings are kept as null.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

/**
 * description: 预置打包方案分录（配置项及其过滤条件）参数
 */
public class PackSchemeEntryParamBo {

    /**
     * The two ids are primitive longs, so an id that is never set reads as 0, not null.
     */
    private long schemeEntryId;

    private long schemeItemId;

    private String itemNumber;

    /**
     * 过滤条件表达式
     */
    private String exprTran;

    private String compareType;

    private String fieldName;

    public long getSchemeEntryId() {
        return schemeEntryId;
    }

    public void setSchemeEntryId(long schemeEntryId) {
        this.schemeEntryId = schemeEntryId;
    }

    public long getSchemeItemId() {
        return schemeItemId;
    }

    public void setSchemeItemId(long schemeItemId) {
        this.schemeItemId = schemeItemId;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
