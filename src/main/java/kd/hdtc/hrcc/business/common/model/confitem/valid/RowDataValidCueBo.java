/*
 * Holds the validation result of one imported row: two primary keys fixed at construction, a
 * success flag that starts as true, and three buffers for prompt text. The getters return the
 * StringBuilders themselves, so callers append messages directly to this object. Appending a
 * message does not change the flag; it has to be set false through setValidSuccess.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

/**
 * @description 配置项导入数据的行校验结果bo：F7引用数据、多选F7引用数据与业务单元的校验提示
 */
public class RowDataValidCueBo {

    /**
     * 实体数据主键
     */
    private final Object entityDataPkId;

    /**
     * 所属配置项主实体数据主键
     */
    private final Object confItemDataPkId;

    /**
     * 是否校验通过
     */
    private Boolean validSuccess = Boolean.TRUE;

    /**
     * F7引用数据不存在的提示
     */
    private final StringBuilder f7ProNotExistsSb = new StringBuilder();

    /**
     * 多选F7引用数据不存在的提示
     */
    private final StringBuilder mulF7ProNotExistsSb = new StringBuilder();

    /**
     * 业务单元不存在的提示
     */
    private final StringBuilder buInCtrRangeNotExistSb = new StringBuilder();

    public RowDataValidCueBo(Object entityDataPkId, Object confItemDataPkId) {
        this.entityDataPkId = entityDataPkId;
        this.confItemDataPkId = confItemDataPkId;
    }

    public Object getEntityDataPkId() {
        return entityDataPkId;
    }

    public Object getConfItemDataPkId() {
        return confItemDataPkId;
    }

    /**
     * The flag is a boxed Boolean, so setValidSuccess(null) is accepted and is read back as null
     * rather than true or false.
     */
    public Boolean getValidSuccess() {
        return validSuccess;
    }

    public void setValidSuccess(Boolean validSuccess) {
        this.validSuccess = validSuccess;
    }

    public StringBuilder getF7ProNotExistsSb() {
        return f7ProNotExistsSb;
    }

    public StringBuilder getMulF7ProNotExistsSb() {
        return mulF7ProNotExistsSb;
    }

    public StringBuilder getBuInCtrRangeNotExistSb() {
        return buInCtrRangeNotExistSb;
    }
}
