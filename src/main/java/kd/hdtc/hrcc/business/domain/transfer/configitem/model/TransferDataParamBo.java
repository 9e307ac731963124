/*
 * Parameter object for reading one entity's data during a config item transfer: the entity, its
 * filter field, comparison operator and values, plus metadata and lookup maps. The config item
 * number, entity number, filter field and parent entity come from the constructors. entityNumber,
 * fieldKey and parentEntity have no setters, so they stay fixed. The collection setters turn null
 * into a new empty collection, so the getters never hand back a null collection, and needAllHis
 * never becomes null in this class. Only the filter value list is copied on set; the blacklist and
 * both maps are stored by reference and shared with the caller.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;

/**
 * @description 配置项数据转储参数bo：描述要读取的实体及其数据过滤条件（fieldKey cp fieldValueList）
 */
public class TransferDataParamBo {

    /**
     * 配置项实体编码
     */
    private String confItemEntityNum;

    /**
     * 读取数据的实体编码
     */
    private String entityNumber;

    /**
     * 过滤字段
     */
    private String fieldKey;

    /**
     * 过滤字段类型，取值见 EntityPropertyTypeEnum
     */
    private String fieldKeyType;

    /**
     * 上级（源）实体编码
     */
    private String parentEntity;

    /**
     * 历史模型实体是否需要全部历史版本
     */
    private Boolean needAllHis = Boolean.FALSE;

    /**
     * 是否历史模型实体
     */
    private boolean hisMod;

    /**
     * 是否启用基础资料管控
     */
    private boolean controlMod;

    /**
     * 过滤比较符，如 in
     */
    private String cp;

    /**
     * 过滤值
     */
    private List<Object> fieldValueList = new ArrayList<>(10);

    /**
     * 关联基础资料黑名单
     */
    private Set<String> baseEntityBlackList = new HashSet<>(16);

    /**
     * 实体元数据
     */
    private MainEntityType dataEntityType;

    /**
     * 关联实体：过滤值与源实体数据id的映射
     */
    private Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);

    /**
     * 主实体数据id与其行序号的映射，主实体与各关联实体共用
     */
    private Map<Object, Integer> mainBoIdVsIdxMap = new HashMap<>(16);

    /**
     * Leaves fieldKeyType, cp and dataEntityType null, the two flags false and needAllHis at
     * FALSE.
     */
    public TransferDataParamBo(String confItemEntityNum, String entityNumber, String fieldKey, String parentEntity) {
        this.confItemEntityNum = confItemEntityNum;
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.parentEntity = parentEntity;
    }

    /**
     * The primitive flag is boxed into needAllHis, so this overload never stores null.
     */
    public TransferDataParamBo(String confItemEntityNum, String entityNumber, String fieldKey, String parentEntity, boolean needAllHis) {
        this(confItemEntityNum, entityNumber, fieldKey, parentEntity);
        this.needAllHis = needAllHis;
    }

    public String getConfItemEntityNum() {
        return confItemEntityNum;
    }

    public void setConfItemEntityNum(String confItemEntityNum) {
        this.confItemEntityNum = confItemEntityNum;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldKeyType() {
        return fieldKeyType;
    }

    public void setFieldKeyType(String fieldKeyType) {
        this.fieldKeyType = fieldKeyType;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    /**
     * Returns a Boolean that the constructors and setter shown here never set to null.
     */
    public Boolean getNeedAllHis() {
        return needAllHis;
    }

    public void setNeedAllHis(Boolean needAllHis) {
        // Null is read as false: setNeedAllHis(null) stores false, and TRUE stores true.
        this.needAllHis = needAllHis != null && needAllHis;
    }

    public boolean isHisMod() {
        return hisMod;
    }

    public void setHisMod(boolean hisMod) {
        this.hisMod = hisMod;
    }

    public boolean isControlMod() {
        return controlMod;
    }

    public void setControlMod(boolean controlMod) {
        this.controlMod = controlMod;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    /**
     * Returns the live list, so callers can add or clear filter values in place.
     */
    public List<Object> getFieldValueList() {
        return fieldValueList;
    }

    /**
     * 保存为可变的副本，调用方可在原处清空或追加过滤值
     */
    public void setFieldValueList(List<Object> fieldValueList) {
        this.fieldValueList = fieldValueList == null ? new ArrayList<>(10) : new ArrayList<>(fieldValueList);
    }

    /**
     * Returns the live set, so additions by the caller change this object's blacklist.
     */
    public Set<String> getBaseEntityBlackList() {
        return baseEntityBlackList;
    }

    public void setBaseEntityBlackList(Set<String> baseEntityBlackList) {
        // Stores the caller's set itself, so later changes on either side are seen by both; null
        // gives a fresh empty set.
        this.baseEntityBlackList = baseEntityBlackList == null ? new HashSet<>(16) : baseEntityBlackList;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public Map<Object, Object> getFilterValVsSourceIdMap() {
        return filterValVsSourceIdMap;
    }

    public void setFilterValVsSourceIdMap(Map<Object, Object> filterValVsSourceIdMap) {
        this.filterValVsSourceIdMap = filterValVsSourceIdMap == null ? new HashMap<>(16) : filterValVsSourceIdMap;
    }

    /**
     * Returns the live map, so a map handed to several param objects through the setter is shared
     * among them, matching the note that the main and related entities use one index map.
     */
    public Map<Object, Integer> getMainBoIdVsIdxMap() {
        return mainBoIdVsIdxMap;
    }

    public void setMainBoIdVsIdxMap(Map<Object, Integer> mainBoIdVsIdxMap) {
        this.mainBoIdVsIdxMap = mainBoIdVsIdxMap == null ? new HashMap<>(16) : mainBoIdVsIdxMap;
    }
}
