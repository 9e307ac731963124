/*
 * Describes the comparison of one data row: the top-level entity the request was about, the
 * classification of the row, and the entity and key of the row itself. Those two can differ for
 * history-model related rows and related sub-entity rows. subTypeNumber holds one of the
 * TransferDataTypeEnum codes ("data", "hisModRelData" or "relSubData"), so consumers can group
 * rows by that code. currentValue and targetValue keep the whole row on each side as
 * property-to-value maps. details holds the per-property TransferConfigCompareDataDetailBo tree
 * built from those maps. addNum, modifyNum and deleteNum are plain counters set by the comparer;
 * this class never derives them from details, so a caller that edits details must update the
 * counters itself. None of the fields has a default, so lists, maps and the key objects stay null
 * until set.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @description 配置数据比较结果：一行（主实体、历史模型关联或关联子实体）数据的当前值、目标值与比较详情
 */
public class TransferConfigCompareResultDataBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 实体编码
     */
    private String entityNumber;

    private String entityName;

    /**
     * Table identifier of the top-level entity.
     */
    private String tableNumber;

    /**
     * Display name of the top-level entity, shown to the user next to entityNumber.
     */
    private String entityDisplayName;

    /**
     * 比较的数据主键值
     */
    private Object uniqueKeyValue;

    /**
     * Name of the config item this row was compared under, copied from the request.
     */
    private String configName;

    /**
     * 数据分类，见 TransferDataTypeEnum
     */
    private String subTypeNumber;

    /**
     * Display text of the row's data category, paired with the code in subTypeNumber.
     */
    private String subTypeName;

    private String subEntityName;

    /**
     * 行数据所属实体编码
     */
    private String subEntityNumber;

    /**
     * Table identifier of the entity the row itself belongs to.
     */
    private String subEntityTableNumber;

    /**
     * Display name of the entity the row itself belongs to.
     */
    private String subEntityDisplayName;

    /**
     * 行数据主键值
     */
    private Object subEntityUniqueKeyValue;

    /**
     * 当前环境数据：属性 -> 值
     */
    private Map<String, Object> currentValue;

    /**
     * 目标环境数据：属性 -> 值
     */
    private Map<String, Object> targetValue;

    /**
     * 比较详情
     */
    private List<TransferConfigCompareDataDetailBo> details;

    /**
     * Number of additions for this row, as counted by the comparer.
     */
    private int addNum;

    /**
     * Number of modifications for this row, as counted by the comparer.
     */
    private int modifyNum;

    /**
     * Number of deletions for this row, as counted by the comparer.
     */
    private int deleteNum;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getEntityDisplayName() {
        return entityDisplayName;
    }

    public void setEntityDisplayName(String entityDisplayName) {
        this.entityDisplayName = entityDisplayName;
    }

    public Object getUniqueKeyValue() {
        return uniqueKeyValue;
    }

    public void setUniqueKeyValue(Object uniqueKeyValue) {
        this.uniqueKeyValue = uniqueKeyValue;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getSubTypeNumber() {
        return subTypeNumber;
    }

    public void setSubTypeNumber(String subTypeNumber) {
        this.subTypeNumber = subTypeNumber;
    }

    public String getSubTypeName() {
        return subTypeName;
    }

    public void setSubTypeName(String subTypeName) {
        this.subTypeName = subTypeName;
    }

    public String getSubEntityName() {
        return subEntityName;
    }

    public void setSubEntityName(String subEntityName) {
        this.subEntityName = subEntityName;
    }

    public String getSubEntityNumber() {
        return subEntityNumber;
    }

    public void setSubEntityNumber(String subEntityNumber) {
        this.subEntityNumber = subEntityNumber;
    }

    public String getSubEntityTableNumber() {
        return subEntityTableNumber;
    }

    public void setSubEntityTableNumber(String subEntityTableNumber) {
        this.subEntityTableNumber = subEntityTableNumber;
    }

    public String getSubEntityDisplayName() {
        return subEntityDisplayName;
    }

    public void setSubEntityDisplayName(String subEntityDisplayName) {
        this.subEntityDisplayName = subEntityDisplayName;
    }

    public Object getSubEntityUniqueKeyValue() {
        return subEntityUniqueKeyValue;
    }

    public void setSubEntityUniqueKeyValue(Object subEntityUniqueKeyValue) {
        this.subEntityUniqueKeyValue = subEntityUniqueKeyValue;
    }

    public Map<String, Object> getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Map<String, Object> currentValue) {
        this.currentValue = currentValue;
    }

    public Map<String, Object> getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Map<String, Object> targetValue) {
        this.targetValue = targetValue;
    }

    public List<TransferConfigCompareDataDetailBo> getDetails() {
        return details;
    }

    public void setDetails(List<TransferConfigCompareDataDetailBo> details) {
        this.details = details;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getModifyNum() {
        return modifyNum;
    }

    public void setModifyNum(int modifyNum) {
        this.modifyNum = modifyNum;
    }

    public int getDeleteNum() {
        return deleteNum;
    }

    public void setDeleteNum(int deleteNum) {
        this.deleteNum = deleteNum;
    }
}
