/*
 * Identifies one import field by entity number and field number. It keeps these alongside the
 * combined "entity.field" number, a matching pair of display names, a value and a Java type. The
 * one-string constructor and setFullFiledName split a dotted string on its first dot to fill the
 * two parts, so the combined and split forms agree when set through them. The plain setters change
 * one form without touching the other.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 *
 * 文件导入字段bo
 *
 */
public class FileImportFieldBo implements Serializable {
    private static final long serialVersionUID = 4398123662585020347L;
    /**
     * 实体编号
     */
    private String entityNumber;

    /**
     * 实体名称
     */
    private String entityName;
    /**
     * 字段编号
     */
    private String filedNumber;
    /**
     * 字段名称
     */
    private String filedName;
    /**
     * 长编码
     */
    private String fullFiledNumber;
    /**
     * 长名称
     */
    private String fullFiledName;
    /**
     * 字段值
     */
    private String value;
    /**
     * 字段类型
     */
    private transient Class<?> dataType;

    public FileImportFieldBo() {

    }

    /**
     * Joins the two parts with a dot, so ("emp", "name") gives the full number "emp.name".
     */
    public FileImportFieldBo(String entityNumber, String filedNumber) {
        this.entityNumber = entityNumber;
        this.filedNumber = filedNumber;
        this.fullFiledNumber = entityNumber + "." + filedNumber;
    }

    /**
     * A value StringUtils.isEmpty accepts is stored, and both parts are left null. Otherwise the
     * split limit of 2 cuts only at the first dot: "emp.dept.code" gives entity "emp" and field
     * "dept.code". A string with no dot throws HDTCBizException.
     */
    public FileImportFieldBo(String fullFiledNumber) {
        this.fullFiledNumber = fullFiledNumber;
        if (StringUtils.isEmpty(fullFiledNumber)) {
            return;
        }
        String[] infoArr = fullFiledNumber.split("\\.", 2);
        if (infoArr.length < 2) {
            throw new HDTCBizException("entity is error longNumber:" + this.fullFiledNumber);
        }
        this.entityNumber = infoArr[0];
        this.filedNumber = infoArr[1];
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    public String getFullFiledNumber() {
        return fullFiledNumber;
    }

    public void setFullFiledNumber(String fullFiledNumber) {
        this.fullFiledNumber = fullFiledNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * dataType is transient, so after deserialization this returns null until it is set again.
     */
    public Class<?> getDataType() {
        return dataType;
    }

    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    /**
     * Same dotted joining as the two-argument constructor, for callers that need only the string.
     */
    public static String buildLongNumber(String entityNumber, String fieldNumber) {
        return new StringBuilder(entityNumber).append(".").append(fieldNumber).toString();
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getFullFiledName() {
        return fullFiledName;
    }

    /**
     * Parses like the one-string constructor but fills entityName and filedName. An empty value is
     * stored without changing those two. A value without a dot throws after the full name has
     * already been stored.
     */
    public void setFullFiledName(String fullFiledName) {
        this.fullFiledName = fullFiledName;
        if (StringUtils.isEmpty(fullFiledName)) {
            return;
        }
        String[] infoArr = this.fullFiledName.split("\\.", 2);
        if (infoArr.length < 2) {
            throw new HDTCBizException("entity is error fullFiledName:" + this.fullFiledName);
        }
        this.entityName = infoArr[0];
        this.filedName = infoArr[1];
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
