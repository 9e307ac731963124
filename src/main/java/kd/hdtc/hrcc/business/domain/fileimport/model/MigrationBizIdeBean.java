/*
 * Describes one target table for migration data built from imported files: the entity number, the
 * fields with their collected values and the set of field names that together form the unique key.
 * The field list starts empty and the key set starts null. The one-argument constructor sets only
 * the entity number. Getters return the live collections, so callers fill them in place.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 文件导入生成迁移数据表实体
 */
public class MigrationBizIdeBean implements Serializable {

    /**
     * Fixed serial identifier. Changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 5652985782333458456L;

    /**
     * 表名
     */
    private String entityNumber;

    /**
     * 字段信息列表
     */
    private List<MigrationFieldBean> migrationFieldBeanList = new ArrayList<>(10);

    /**
     * 唯一标识字段集合(联合唯一)
     */
    private LinkedHashSet<String> keyFieldSet;

    /**
     * Instantiates a new Migration biz ide bean.
     */
    public MigrationBizIdeBean() {
    }

    /**
     * Instantiates a new Migration biz ide bean.
     *
     * @param entityNumber the entity number
     */
    public MigrationBizIdeBean(String entityNumber) {
        // Only the entity number is set. keyFieldSet stays null until setKeyFieldSet is called.
        this.entityNumber = entityNumber;
    }

    /**
     * 功能描述：Gets getEntityNumber.
     *
     * @return the String
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 功能描述：set
     *
     * @param entityNumber
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 功能描述：Gets getMigrationFieldBeanList.
     *
     * @return the List<MigrationFieldBean>
     */
    public List<MigrationFieldBean> getMigrationFieldBeanList() {
        // Returns the live list, so appended MigrationFieldBean entries become part of this bean.
        return migrationFieldBeanList;
    }

    /**
     * 功能描述：set
     *
     * @param migrationFieldBeanList
     */
    public void setMigrationFieldBeanList(List<MigrationFieldBean> migrationFieldBeanList) {
        this.migrationFieldBeanList = migrationFieldBeanList;
    }

    /**
     * Gets key field set.
     *
     * @return the key field set
     */
    public LinkedHashSet<String> getKeyFieldSet() {
        // LinkedHashSet keeps first-insertion order and drops repeated names, so key fields
        // iterate in the order they were added. Null until set.
        return keyFieldSet;
    }

    /**
     * Sets key field set.
     *
     * @param keyFieldSet the key field set
     */
    public void setKeyFieldSet(LinkedHashSet<String> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }
}
