/*
 * Carries the parameters and working state for updating one entity's row data during an import. It
 * holds the rows, the history and control settings, the key fields, and maps from imported data
 * IDs to stored IDs. Callers fill it through the constructor and setters, then read derived views
 * from it. Key fields come from a comma-separated string that getKeyFieldSet splits on demand. The
 * sub-entity relation rows given to setSubEntityRelationArr become two lookup maps, keeping only
 * relations where exactly one side of the link is the "id" field. The derived sets and maps live
 * in fields and grow across calls rather than being rebuilt.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @description Row数据数据参数BO
 */
public class RowDataUpParamBo {

    /**
     * 实体编码
     */
    private String entityNumber;
    /**
     * 配置项编码
     */
    private String confItemNumber;
    /**
     * 子实体、关系实体标记，true：是，false: 否
     */
    private Boolean isRelEntity;
    /**
     * 主实体实体行数据bo集合
     */
    private List<RowDataBo> entityRowDataBoList;

    private List<RowDataBo> hisTargetRowDataBoList;
    /**
     * 主实体的历史事件bo
     */
    private List<HisEventBo> entityHisEventBoList;
    /**
     * 控制字段关联表属性
     */
    private List<CtrlRelTableBo> entityCtrlRelTableBoList;

    private String parentEntityNumber;

    private Boolean needAllHis;
    /**
     * 是否需要处理历史信息
     */
    private Boolean hisMod;
    private Boolean controlMod;
    /**
     * 主键字段编码，以逗号分隔
     */
    private String keyFields;
    /**
     * 主键字段编码集合
     */
    private Set<String> keyFieldSet = new HashSet<>(16);
    /**
     * 主实体数据id与其对应的表数据id映射
     */
    private Map<Object, Object> dataIdVsDbIdMap = new HashMap<>(16);
    /**
     * 数据库已有历史数据
     * key:对象id
     * value:dynamicobject列表
     */
    private Map<Long, List<DynamicObject>> dbHisBoDataMap = new HashMap<>(16);
    /**
     * 校验错误提示语
     */
    private String checkErrCueMsg;
    /**
     * 校验出错的数据主键id
     */
    private Set<Object> cheErrPkIdSet = new HashSet<>(16);
    /**
     * 校验出错的配置项数据主键id
     */
    private Set<Object> cheErrConfItemPkIdSet = new HashSet<>(16);
    /**
     * 本实体关联字段上的关联实体
     */
    private List<RelEntityBo> relEntityBoList = new ArrayList<>(10);
    /**
     * 本实体所有关联字段编码与其关联的f7实体编码映射
     */
    private Map<String, String> relF7ProVsF7EntityNumMap = new HashMap<>(16);

    /**
     * 记录本次导入中各个实体的导入数据ID和其对应的已存在数据ID或新增数据ID的映射
     * key:实体编码
     * value:map<导入数据Id，落地实体数据Id>
     */
    private final Map<String, Map<Object, Object>> allEntityDataIdVsDbIdMap = new HashMap<>(16);

    /**
     * 子实体配置界面，配置信息
     */
    private DynamicObject[] subEntityRelationArr = new DynamicObject[]{};

    /**
     * key:本实体字段编码
     * value:关联子实体编码集合
     */
    private final Map<String, Set<String>> sourceFieldNumVsRelSubEntityNumMap = new HashMap<>(16);
    /**
     * 映射：关联子实体编码 与 (关联属性编码 与 本实体编码 映射)
     */
    private final Map<String, Map<String, String>> relSbuEntityNotIdProVsSourceEntityNumMap = new HashMap<>(16);

    public RowDataUpParamBo() {
    }

    /**
     * Sets only the entity, configuration item, rows and relation flag. The history, control,
     * parent and key-field settings stay null until their setters run, while the collection fields
     * start empty.
     */
    public RowDataUpParamBo(String entityNumber, String confItemNumber, List<RowDataBo> entityRowDataBoList, Boolean isRelEntity) {
        this.entityNumber = entityNumber;
        this.confItemNumber = confItemNumber;
        this.entityRowDataBoList = entityRowDataBoList;
        this.isRelEntity = isRelEntity;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getConfItemNumber() {
        return confItemNumber;
    }

    public void setConfItemNumber(String confItemNumber) {
        this.confItemNumber = confItemNumber;
    }

    public Boolean getRelEntity() {
        return isRelEntity;
    }

    public void setRelEntity(Boolean relEntity) {
        isRelEntity = relEntity;
    }

    public List<RowDataBo> getEntityRowDataBoList() {
        return entityRowDataBoList;
    }

    public void setEntityRowDataBoList(List<RowDataBo> entityRowDataBoList) {
        this.entityRowDataBoList = entityRowDataBoList;
    }

    public List<HisEventBo> getEntityHisEventBoList() {
        return entityHisEventBoList;
    }

    /**
     * Unlike the plain setters, this one and the other history, control and parent setters return
     * the same object, so they can be chained in one expression.
     */
    public RowDataUpParamBo setEntityHisEventBoList(List<HisEventBo> entityHisEventBoList) {
        this.entityHisEventBoList = entityHisEventBoList;
        return this;
    }

    public List<CtrlRelTableBo> getEntityCtrlRelTableBoList() {
        return entityCtrlRelTableBoList;
    }

    public RowDataUpParamBo setEntityCtrlRelTableBoList(List<CtrlRelTableBo> entityCtrlRelTableBoList) {
        this.entityCtrlRelTableBoList = entityCtrlRelTableBoList;
        return this;
    }

    public String getParentEntityNumber() {
        return parentEntityNumber;
    }

    public RowDataUpParamBo setParentEntityNumber(String parentEntityNumber) {
        this.parentEntityNumber = parentEntityNumber;
        return this;
    }

    /**
     * needAllHis, hisMod and controlMod are Boolean wrappers that stay null until set, so unboxing
     * an unset value in a condition throws NullPointerException.
     */
    public Boolean getNeedAllHis() {
        return needAllHis;
    }

    public RowDataUpParamBo setNeedAllHis(Boolean needAllHis) {
        this.needAllHis = needAllHis;
        return this;
    }

    public Boolean getHisMod() {
        return hisMod;
    }

    public RowDataUpParamBo setHisMod(Boolean hisMod) {
        this.hisMod = hisMod;
        return this;
    }

    public Boolean getControlMod() {
        return controlMod;
    }

    public RowDataUpParamBo setControlMod(Boolean controlMod) {
        this.controlMod = controlMod;
        return this;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    /**
     * Splits keyFields on commas and adds each non-empty piece to the held set, so "number,,name"
     * gives {number, name}; pieces are not trimmed. The same set object is returned each time, so
     * repeated calls add nothing new, but names put there earlier, including through
     * setKeyFieldSet, remain. With keyFields null or empty, the held set is returned as it is.
     */
    public Set<String> getKeyFieldSet() {
        if (StringUtils.isEmpty(this.keyFields)) {
            return this.keyFieldSet;
        }
        String[] keyFieldArr = this.keyFields.split(",");
        for (String keyField : keyFieldArr) {
            if (!StringUtils.isEmpty(keyField)) {
                keyFieldSet.add(keyField);
            }
        }
        return keyFieldSet;
    }

    /**
     * Replaces the held set, and getKeyFieldSet later adds the split keyFields into this very set,
     * so the caller's set is changed in place.
     */
    public void setKeyFieldSet(Set<String> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }

    public Map<Object, Object> getDataIdVsDbIdMap() {
        return dataIdVsDbIdMap;
    }

    public void setDataIdVsDbIdMap(Map<Object, Object> dataIdVsDbIdMap) {
        this.dataIdVsDbIdMap = dataIdVsDbIdMap;
    }

    public String getCheckErrCueMsg() {
        return checkErrCueMsg;
    }

    public void setCheckErrCueMsg(String checkErrCueMsg) {
        this.checkErrCueMsg = checkErrCueMsg;
    }

    public Set<Object> getCheErrPkIdSet() {
        return cheErrPkIdSet;
    }

    public void setCheErrPkIdSet(Set<Object> cheErrPkIdSet) {
        this.cheErrPkIdSet = cheErrPkIdSet;
    }

    public Set<Object> getCheErrConfItemPkIdSet() {
        return cheErrConfItemPkIdSet;
    }

    public void setCheErrConfItemPkIdSet(Set<Object> cheErrConfItemPkIdSet) {
        this.cheErrConfItemPkIdSet = cheErrConfItemPkIdSet;
    }

    public List<RelEntityBo> getRelEntityBoList() {
        return relEntityBoList;
    }

    public void setRelEntityBoList(List<RelEntityBo> relEntityBoList) {
        this.relEntityBoList = relEntityBoList;
    }

    public Map<String, String> getRelF7ProVsF7EntityNumMap() {
        return relF7ProVsF7EntityNumMap;
    }

    public void setRelF7ProVsF7EntityNumMap(Map<String, String> relF7ProVsF7EntityNumMap) {
        this.relF7ProVsF7EntityNumMap = relF7ProVsF7EntityNumMap;
    }

    public List<RowDataBo> getHisTargetRowDataBoList() {
        return hisTargetRowDataBoList;
    }

    public void setHisTargetRowDataBoList(List<RowDataBo> hisTargetRowDataBoList) {
        this.hisTargetRowDataBoList = hisTargetRowDataBoList;
    }

    public Map<Long, List<DynamicObject>> getDbHisBoDataMap() {
        return dbHisBoDataMap;
    }

    public void setDbHisBoDataMap(Map<Long, List<DynamicObject>> dbHisBoDataMap) {
        this.dbHisBoDataMap = dbHisBoDataMap;
    }

    /**
     * The field is final and has no setter, so callers add each entity's imported-ID to stored-ID
     * map directly into the returned map, keyed by entity number.
     */
    public Map<String, Map<Object, Object>> getAllEntityDataIdVsDbIdMap() {
        return allEntityDataIdVsDbIdMap;
    }

    public DynamicObject[] getSubEntityRelationArr() {
        return subEntityRelationArr;
    }

    /**
     * Must be called before either map builder below. While the array is empty, both builders
     * return their held maps unchanged.
     */
    public void setSubEntityRelationArr(DynamicObject[] subEntityRelationArr) {
        this.subEntityRelationArr = subEntityRelationArr;
    }

    /**
     * 通过本实体编码构建本实体字段编码对应的关联子实体编码集合
     *
     * @param entityNumber 本实体编码
     */
    public Map<String, Set<String>> getSourceFieldNumVsRelSubEntityNumMap(String entityNumber) {
        // An empty relation array or entity number returns the held map untouched, which is empty
        // on a first call.
        if (ObjectUtils.isEmpty(this.subEntityRelationArr)) {
            return this.sourceFieldNumVsRelSubEntityNumMap;
        }
        if (StringUtils.isEmpty(entityNumber)) {
            return this.sourceFieldNumVsRelSubEntityNumMap;
        }
        // Every relation row is checked, but only rows whose source entity equals entityNumber are
        // recorded.
        for (DynamicObject relSubEntityDyn : this.subEntityRelationArr) {
            String sourceFieldNumber = relSubEntityDyn.getString("sourcefieldnumber");
            String relSubEntityNumber = relSubEntityDyn.getString("relentity.number");
            if (isRelNotIdInRelEntity(relSubEntityDyn)) {
                // 跳过关联字段与本实体字段同为或同不为数据ID的映射
                continue;
            }
            if (StringUtils.equals(relSubEntityDyn.getString("sourceentity.number"), entityNumber)) {
                // Groups rel entity numbers by source field, and a duplicate entity collapses in
                // the set: rows (source field "id", rel entity A) and ("id", B) give id -> {A, B}.
                // Entries stay across calls, so calling again with another entity number merges
                // its fields into the same map.
                this.sourceFieldNumVsRelSubEntityNumMap.putIfAbsent(sourceFieldNumber, new HashSet<>(16));
                this.sourceFieldNumVsRelSubEntityNumMap.get(sourceFieldNumber).add(relSubEntityNumber);
            }
        }
        return this.sourceFieldNumVsRelSubEntityNumMap;
    }

    /**
     * 构建关联子实体的关联属性与本实体编码的映射
     * key: rel实体编码
     * value:key:relfield关联属性编码, value:sourceEntityNum本实体编码
     */
    public Map<String, Map<String, String>> getRelSbuEntityNotIdProVsSourceEntityNumMap() {
        if (ObjectUtils.isEmpty(this.subEntityRelationArr)) {
            return this.relSbuEntityNotIdProVsSourceEntityNumMap;
        }
        for (DynamicObject relSubEntityDyn : this.subEntityRelationArr) {
            // 遍历所有配置，而非仅当前导入实体
            if (isRelNotIdInRelEntity(relSubEntityDyn)) {
                // 跳过关联字段与本实体字段同为或同不为数据ID的映射
                continue;
            }
            String relSubEntityNum = relSubEntityDyn.getString("relentity.number");
            // Keyed by rel entity, then by rel field. If two rows share both, the later row's
            // source entity overwrites the earlier one, and entries persist across calls.
            this.relSbuEntityNotIdProVsSourceEntityNumMap.putIfAbsent(relSubEntityNum, new HashMap<>(16));
            // 记录关联子实体属性对应的本实体编码
            this.relSbuEntityNotIdProVsSourceEntityNumMap.get(relSubEntityNum)
                    .put(relSubEntityDyn.getString("relfieldnumber"), relSubEntityDyn.getString("sourceentity.number"));
        }
        return this.relSbuEntityNotIdProVsSourceEntityNumMap;
    }

    /**
     * 判断关联字段与本实体字段是否同为数据ID或同不为数据ID
     */
    private boolean isRelNotIdInRelEntity(DynamicObject relSubEntityDyn) {
        // True exactly when "relField is id" equals "sourceField is id". For source "id" with rel
        // "parentid", it evaluates (true || true) && (false || false) = false, so the row is kept.
        // For source "name" with rel "code", it gives true, so the row is skipped.
        String sourceFieldNumber = relSubEntityDyn.getString("sourcefieldnumber");
        String relFieldNumber = relSubEntityDyn.getString("relfieldnumber");
        return (!StringUtils.equals(relFieldNumber, "id") || StringUtils.equals(sourceFieldNumber, "id"))
                && (StringUtils.equals(relFieldNumber, "id") || !StringUtils.equals(sourceFieldNumber, "id"));
    }


}
