/*
 * Holds one field of a transferred row: name, type, value and, for base-data fields, the
 * referenced row's id. Setting the value or the type re-checks the pair, so a fastjson JSONArray
 * coming from deserialisation is converted to typed FieldBo or RowDataBo lists once both are
 * known.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import com.alibaba.fastjson.JSONArray;

import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;

/**
 * @description 配置项转储数据的字段bo
 * <p>
 * 字段值按字段类型（EntityPropertyTypeEnum）取形态：基础资料、多语言文本为 FieldBo 列表，
 * 分录、子分录、多选基础资料为 RowDataBo 列表，其余为属性值本身。
 * 由 JSON 反序列化时，列表形态的字段值按字段类型还原为 FieldBo / RowDataBo 列表。
 */
public class FieldBo {

    /**
     * 字段标识
     */
    private String fieldName;

    /**
     * 字段值
     */
    private Object fieldValue;

    /**
     * 字段类型，取值见 EntityPropertyTypeEnum
     */
    private String fieldType;

    /**
     * 基础资料字段引用数据的id
     */
    private Object relF7IdVal;

    public FieldBo() {
    }

    public FieldBo(String fieldName, Object fieldValue, String fieldType) {
        this.fieldName = fieldName;
        // The constructor assigns directly, so a JSONArray passed here is not converted.
        this.fieldValue = fieldValue;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
        // Re-checked here because the type may already be set when the value arrives.
        restoreJsonValue();
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
        restoreJsonValue();
    }

    public Object getRelF7IdVal() {
        return relF7IdVal;
    }

    public void setRelF7IdVal(Object relF7IdVal) {
        this.relF7IdVal = relF7IdVal;
    }

    /**
     * 反序列化得到的 JSONArray 按字段类型还原为 bo 列表，字段类型与字段值的赋值先后不限
     */
    private void restoreJsonValue() {
        // Only a JSONArray with a known type is converted; already typed lists, scalars and
        // unlisted types are left as they are.
        if (!(fieldValue instanceof JSONArray) || fieldType == null) {
            return;
        }
        JSONArray jsonArray = (JSONArray) fieldValue;
        // Conversion runs once: after it the value is a List, not a JSONArray, so later setter
        // calls leave it alone.
        if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)
                || EntityPropertyTypeEnum.MUL_LANG_TEXT_PROP.getByType().equals(fieldType)) {
            fieldValue = jsonArray.toJavaList(FieldBo.class);
        } else if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)
                || EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
            fieldValue = jsonArray.toJavaList(RowDataBo.class);
        }
    }
}
