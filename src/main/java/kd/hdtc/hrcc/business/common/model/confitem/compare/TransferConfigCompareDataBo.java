/*
 * Carries one comparison request between the current environment and a target account set,
 * together with its outcome. The caller fills the entity number, data key value, config fields,
 * target account set object, target login user and the comma-separated list of properties to skip.
 * The compare service's getConfigCompareDataByConfigInfo receives a list of these objects and
 * writes its findings into each one's result list. excludeCol uses the same comma-separated format
 * as the excludeCol parameter of getDiffCompareData. The class only stores values: it checks
 * nothing and copies nothing, so lists and objects are shared with whoever set them.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 配置数据比较bo：要比较的数据、目标环境及比较结果
 */
public class TransferConfigCompareDataBo implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances compatible as long as the field layout
     * does not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 数据主键值
     */
    private Object uniqueKeyValue;

    private Long configId;

    private String configName;

    /**
     * 目标账套（ricc_destaccount）
     */
    private DynamicObject targetDataCenter;

    /**
     * 目标账套登录用户
     */
    private String targetDatacenterUser;

    /**
     * 不比较的属性，逗号分隔
     */
    private String excludeCol;

    /**
     * 比较结果
     */
    private List<TransferConfigCompareResultDataBo> result;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getUniqueKeyValue() {
        return uniqueKeyValue;
    }

    public void setUniqueKeyValue(Object uniqueKeyValue) {
        this.uniqueKeyValue = uniqueKeyValue;
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public DynamicObject getTargetDataCenter() {
        return targetDataCenter;
    }

    public void setTargetDataCenter(DynamicObject targetDataCenter) {
        this.targetDataCenter = targetDataCenter;
    }

    public String getTargetDatacenterUser() {
        return targetDatacenterUser;
    }

    public void setTargetDatacenterUser(String targetDatacenterUser) {
        this.targetDatacenterUser = targetDatacenterUser;
    }

    public String getExcludeCol() {
        return excludeCol;
    }

    public void setExcludeCol(String excludeCol) {
        this.excludeCol = excludeCol;
    }

    public List<TransferConfigCompareResultDataBo> getResult() {
        return result;
    }

    public void setResult(List<TransferConfigCompareResultDataBo> result) {
        this.result = result;
    }
}
