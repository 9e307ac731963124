/*
 * Describes a reference between migration data: a target entity and field, and the source entity
 * and field it is related to. The four-argument constructor stores the target field qualified by
 * the target entity number, while every setter stores its value unchanged. Code that mixes the two
 * paths can therefore end up with differently shaped target field values.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 迁移数据引用实体
 */
public class MigrationEntityRelBean {

    /**
     * 目标实体编码
     */
    private String tarEntityNumber;

    /**
     * 目标字段 一般为主键
     */
    private String tarFieldNumber;

    /**
     * 目标来源实体编码
     */
    private String srcEntityNumber;

    /**
     * 目标来源字段编码
     */
    private String srcFieldNumber;

    /**
     * Instantiates a new Migration entity rel bean.
     */
    public MigrationEntityRelBean() {
    }

    /**
     * Instantiates a new Migration entity rel bean.
     *
     * @param tarEntityNumber the tar entity number
     * @param tarFieldNumber  the tar field number, stored prefixed with the tar entity number
     * @param srcEntityNumber the src entity number
     * @param srcFieldNumber  the src field number
     */
    public MigrationEntityRelBean(String tarEntityNumber, String tarFieldNumber, String srcEntityNumber,
            String srcFieldNumber) {
        this.tarEntityNumber = tarEntityNumber;
        // Qualifies the field with its entity. For example, entity "a" and field "id" give "a.id".
        // A null entity number gives "null.id", because string concatenation turns null into
        // "null".
        this.tarFieldNumber = tarEntityNumber + "." + tarFieldNumber;
        this.srcEntityNumber = srcEntityNumber;
        this.srcFieldNumber = srcFieldNumber;
    }

    /**
     * Gets tar entity number.
     *
     * @return the tar entity number
     */
    public String getTarEntityNumber() {
        return tarEntityNumber;
    }

    /**
     * Sets tar entity number.
     *
     * @param tarEntityNumber the tar entity number
     */
    public void setTarEntityNumber(String tarEntityNumber) {
        // Does not update tarFieldNumber, so a prefix set through the constructor keeps the old
        // entity number.
        this.tarEntityNumber = tarEntityNumber;
    }

    /**
     * Gets tar field number.
     *
     * @return the tar field number
     */
    public String getTarFieldNumber() {
        return tarFieldNumber;
    }

    /**
     * Sets tar field number.
     *
     * @param tarFieldNumber the tar field number
     */
    public void setTarFieldNumber(String tarFieldNumber) {
        // Stored without a prefix. To match the constructor's form, pass the value already
        // qualified as entity plus "." plus field.
        this.tarFieldNumber = tarFieldNumber;
    }

    /**
     * Gets src entity number.
     *
     * @return the src entity number
     */
    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    /**
     * Sets src entity number.
     *
     * @param srcEntityNumber the src entity number
     */
    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    /**
     * Gets src field number.
     *
     * @return the src field number
     */
    public String getSrcFieldNumber() {
        return srcFieldNumber;
    }

    /**
     * Sets src field number.
     *
     * @param srcFieldNumber the src field number
     */
    public void setSrcFieldNumber(String srcFieldNumber) {
        this.srcFieldNumber = srcFieldNumber;
    }
}
