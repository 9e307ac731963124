/*
 * Describes one column of migration data: its name, its type and the distinct values collected for
 * it. The value set starts empty and keeps first-insertion order while discarding repeats. The
 * one-argument constructor sets only the name, leaving the type null. Getters return the live set,
 * so values are added in place by callers.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * 迁移数据字段
 */
public class MigrationFieldBean implements Serializable {

    /**
     * Fixed serial identifier. Changing it invalidates previously serialized instances.
     */
    private static final long serialVersionUID = 5822833597297929053L;

    /**
     * 字段名
     */
    private String fieldName;

    /**
     * 字段值集合
     */
    private LinkedHashSet<Object> fieldValueSet = new LinkedHashSet<>(16);

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * Instantiates a new Migration field bean.
     */
    public MigrationFieldBean() {
    }

    /**
     * Instantiates a new Migration field bean.
     *
     * @param fieldName the field name
     */
    public MigrationFieldBean(String fieldName) {
        // Only the name is set, so fieldType stays null until setFieldType is called.
        this.fieldName = fieldName;
    }

    /**
     * 功能描述：Gets getFieldName.
     *
     * @return the String
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * 功能描述：set
     *
     * @param fieldName
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * 功能描述：Gets getFieldValueSet.
     *
     * @return the LinkedHashSet<Object>
     */
    public LinkedHashSet<Object> getFieldValueSet() {
        // Returns the live set. Adding values 1, 2, 1 in that order leaves two entries, iterated
        // as 1 then 2, because duplicates are found by equals.
        return fieldValueSet;
    }

    /**
     * 功能描述：set
     *
     * @param fieldValueSet
     */
    public void setFieldValueSet(LinkedHashSet<Object> fieldValueSet) {
        // Replaces the whole set reference, so passing null makes later additions through the
        // getter throw NullPointerException.
        this.fieldValueSet = fieldValueSet;
    }

    /**
     * 功能描述：Gets getFieldType.
     *
     * @return the String
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * 功能描述：set
     *
     * @param fieldType
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
