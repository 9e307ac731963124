/*
 * Gathers the data of one configuration item for a transfer: the item's own rows, the rows of the
 * sub-entities linked to it, and the referenced base data that is not system preset.
 * getConfItemSubEntityRelation reads the relation records ordered by longnumber.
 * getMainAndSubEntityData loads the main rows, then getRelSubEntityData walks the relations in
 * that order, filtering each related entity by values read from rows loaded earlier and
 * registering each loaded entity as a possible source for later relations. handleSysConfItemData
 * then uses getRelF7ProFilterMap and getNotPresetIdSet to add base-data exports to the main bo.
 * The one instance field collects item numbers across calls.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.google.common.collect.ImmutableSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    /**
     * Holds the numbers of configuration items whose main entity returned rows; it is filled only
     * in getMainAndSubEntityData, nothing in this class removes entries, so it grows for the life
     * of the instance.
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * 获取配置项本身和关联子实体的数据
     *
     * @param transferDataParamBo 转储数据参数实例对象
     * @param confItemNumber      配置项编号
     * @param curConfItemDyn      当前配置项的数据对象
     * @param subEntityRelationArr 子实体关联关系数组
     * @return 配置项和关联子实体的数据实例对象
     */
    private MainEntityBo getMainAndSubEntityData(TransferDataParamBo transferDataParamBo, String confItemNumber, DynamicObject curConfItemDyn, DynamicObject[] subEntityRelationArr) {
        // generateEntityData takes a list of parameters, so the single main parameter is wrapped
        // in a one-element list.
        List<TransferDataParamBo> transferDataParamBoList = new ArrayList<>(10);
        transferDataParamBoList.add(transferDataParamBo);
        // 获取配置项数据
        MainEntityBo mainEntityBo = new MainEntityBo(transferDataParamBo.getEntityNumber(), transferDataParamBo.getParentEntity(), transferDataParamBo.getNeedAllHis());
        // Fills the bo's row list from the parameter; the empty check below depends on this having
        // run.
        mainEntityBo.generateEntityData(transferDataParamBoList);
        // 没有主实体数据提前结束
        if (CollectionUtils.isEmpty(mainEntityBo.getRowDataBoList())) {
            // Callers get null, not an empty bo, when the item has no rows, and must check for it;
            // handleSysConfItemData does so before touching the bo.
            return null;
        }
        // The number is recorded only after rows were found, so items without data never enter the
        // set.
        confItemEntityNumSet.add(confItemNumber);
        // 获取主实体和所有相关实体数据
        Map<String, List<RowDataBo>> allRelEntityBoMap = new HashMap<>(16);
        // Relations find their source rows by entity number in this map, so the main rows are
        // registered first under the item number; getRelSubEntityData then adds each related
        // entity it loads to the same map.
        allRelEntityBoMap.put(confItemNumber, mainEntityBo.getRowDataBoList());
        // 获取子实体数据
        List<RelEntityBo> relSubEntityData = getRelSubEntityData(transferDataParamBo, subEntityRelationArr, allRelEntityBoMap);
        mainEntityBo.setRelEntityBoList(relSubEntityData);
        // Runs after the sub-entities are attached and records, per source field, which related
        // entities hang off it.
        setRelEntityRelationField(mainEntityBo, subEntityRelationArr);
        // 设置转储后置服务
        setConfItemPostMicroservice(mainEntityBo, curConfItemDyn);
        return mainEntityBo;
    }

    /**
     * 添加子配置项与配置项之间的关联关系
     * @param mainEntityBo 主体实体对象
     * @param subEntityRelationArr 子实体关系数组
     */
    private void setRelEntityRelationField(MainEntityBo mainEntityBo, DynamicObject[] subEntityRelationArr) {
        // 添加子配置项与配置项之间的关联关系
        Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap = mainEntityBo.getSourceFieldNumVsRelEntityNumMap();

        // With no relation records the bo's map is left untouched.
        if (!ObjectUtils.isEmpty(subEntityRelationArr)) {
            for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
                String sourceFieldNum = subEntityRelDyn.getString("sourcefieldnumber");
                // Groups related entity numbers by source field, the set dropping repeats; for
                // relations (fa→e1), (fa→e2), (fb→e1) the map becomes fa:{e1,e2}, fb:{e1}.
                sourceFieldNumVsRelEntityNumMap.putIfAbsent(sourceFieldNum, new HashSet<>(16));
                sourceFieldNumVsRelEntityNumMap.get(sourceFieldNum).add(subEntityRelDyn.getDynamicObject("relentity").getString("number"));
            }
        }
    }

    /**
     * 根据配置项编号获取配置项实例对象，优先取系统预置的配置项
     * @param confItemNumber 配置项编号
     * @return 配置项实例对象
     */
    private DynamicObject getCurConfItemDyn(String confItemNumber) {
        // Several enabled records may share one number, so all matches are fetched with the fields
        // needed later.
        List<DynamicObject> currentItemDynList = getEnableConfItemInfoByEntityNumbers("id,number,issyspreset,needallhis,postservice", ImmutableSet.of(confItemNumber),
                "hrcc_configitems", "number");
        if (CollectionUtils.isEmpty(currentItemDynList)) {
            return null;
        }
        // A system-preset record is preferred; with none, the first record returned is used, so
        // the choice then depends on query order.
        List<DynamicObject> presetConfItemDynList = currentItemDynList.stream().filter(dyn -> dyn.getBoolean("issyspreset")).collect(Collectors.toList());
        DynamicObject curConfItemDyn;
        if (CollectionUtils.isNotEmpty(presetConfItemDynList)) {
            curConfItemDyn = presetConfItemDynList.get(0);
        } else {
            curConfItemDyn = currentItemDynList.get(0);
        }
        return curConfItemDyn;
    }

    /**
     * 处理系统预设的实体数据
     * @param transferDataParamBo 转储参数对象
     * @param mainEntityBo 主实体数据对象
     * @param relBaseEntityBlackSet 黑名单集合
     */
    private void handleSysConfItemData(TransferDataParamBo transferDataParamBo, MainEntityBo mainEntityBo, Set<String> relBaseEntityBlackSet) {
        // A null main bo, as getMainAndSubEntityData returns when no rows exist, adds nothing.
        if (ObjectUtils.isEmpty(mainEntityBo)) {
            return;
        }
        // 获取系统内置数据从实体
        List<SysConfItemBo> sysConfItemBoList = mainEntityBo.getSysConfItemBoList();
        // key 主实体字段名，value 字段值
        Map<String, List<Object>> sysRelF7ProFilterMap = getRelF7ProFilterMap(mainEntityBo, mainEntityBo.getSysConfItemEntityNumList());
        // key 引入实体编号 value 引入实体Id
        Map<String, List<Object>> sysRelF7EntityNumMap = new HashMap<>(16);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        // 收集对应配置项的引入的Id值
        for (Map.Entry<String, List<Object>> entry : sysRelF7ProFilterMap.entrySet()) {
            String fieldKey = entry.getKey();
            String sysBaseDataEntityNum = relF7ProVsF7EntityNumMap.get(fieldKey);
            // A field with no target entity number, or whose target is blacklisted, contributes no
            // ids.
            if (!HRStringUtils.isNotEmpty(sysBaseDataEntityNum) || relBaseEntityBlackSet.contains(sysBaseDataEntityNum)) {
                continue;
            }
            // Item-class F7 fields are left out here, even when their target entity has ids.
            if (MetadataUtils.isF7ItemClass(mainEntityBo.getEntityNumber(), fieldKey)) {
                continue;
            }
            // Ids from several fields aimed at the same entity are merged into one list; fields f1
            // and f2 both on X with [1,2] give X:[1,2,1,2].
            List<Object> idList = sysRelF7EntityNumMap.get(sysBaseDataEntityNum);
            if (idList == null) {
                idList = new ArrayList<>(10);
            }
            idList.addAll(entry.getValue());
            sysRelF7EntityNumMap.put(sysBaseDataEntityNum, idList);
        }

        for (Map.Entry<String, List<Object>> sysEntityNumEntry : sysRelF7EntityNumMap.entrySet()) {
            SysConfItemBo sysConfItemBo = new SysConfItemBo();
            sysConfItemBo.setParentEntityNum(transferDataParamBo.getConfItemEntityNum());
            // Copying into a set removes the repeats gathered above, so [1,2,1,2] becomes {1,2}.
            Set<Object> idSet = new HashSet<>(sysEntityNumEntry.getValue());
            String entityNumber = sysEntityNumEntry.getKey();
            if (relBaseEntityBlackSet.contains(entityNumber)) {
                continue;
            }
            // Only ids whose rows are not flagged as preset stay, since preset data is not
            // exported.
            idSet = getNotPresetIdSet(idSet, entityNumber);
            // 没有不为内置数据的Id值跳出
            if (CollectionUtils.isEmpty(idSet)) {
                // An entity whose ids were all preset, or not found, yields no export entry.
                continue;
            }
            sysConfItemBo.setIdValSet(idSet);
            sysConfItemBo.setConfItemEntityNumber(entityNumber);
            // Appends to the list owned by the main bo, so the result is visible through
            // mainEntityBo rather than returned.
            sysConfItemBoList.add(sysConfItemBo);
        }
    }

    /**
     * 获取非内置的Id值
     * @param idSet Id值
     * @param entityNumber 引入的实体编号
     * @return 返回非内置的Id值
     */
    private Set<Object> getNotPresetIdSet(Set<Object> idSet, String entityNumber) {
        // An empty input returns a new empty set without running a query.
        if (CollectionUtils.isEmpty(idSet)) {
            return new HashSet<>(16);
        }
        CommonServiceImpl commonService = new CommonServiceImpl(entityNumber);
        // 是否为系统内置字段
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        boolean isContainerSysPresetField = mainEntityType.getProperties().containsKey("issyspreset");
        boolean isContainerSystemField = mainEntityType.getProperties().containsKey("issystem");
        // issyspreset is preferred over issystem; an empty name means the entity has neither flag.
        String sysPresetField = isContainerSysPresetField ? "issyspreset" : isContainerSystemField ? "issystem" : "";
        if (StringUtils.isNotBlank(sysPresetField)) {
            QFilter idFilter = new QFilter("id", "in", idSet);
            // Loads rows whose flag equals "0" among the given ids; ids without any row are
            // dropped as well, so {1,2,3} with 1 preset and 3 missing yields {2}.
            DynamicObject[] notPresetDynArr = commonService.loadDynamicObjectArray(new QFilter[]{new QFilter(sysPresetField, "=", "0"), idFilter});
            if (notPresetDynArr == null) {
                return new HashSet<>(16);
            }
            return Arrays.stream(notPresetDynArr).map(dyn -> dyn.get("id")).collect(Collectors.toSet());
        }
        // With no preset flag on the entity every id counts as not preset and is returned
        // unchanged.
        return idSet;
    }

    /**
     * 获取引入基础资料值集合
     * @param mainEntityBo 主实体动态对象
     * @param confItemEntityNumList 配置项编号集合
     * @return 引入基础资料值Map
     */
    private Map<String, List<Object>> getRelF7ProFilterMap(MainEntityBo mainEntityBo, List<String> confItemEntityNumList) {
        // A null bo gives an empty map, so the loop in handleSysConfItemData runs zero times.
        if (mainEntityBo == null) {
            return new HashMap<>();
        }
        List<RowDataBo> rowDataBoList = mainEntityBo.getRowDataBoList();
        // Lookup set of the entity numbers whose references should be collected.
        Set<String> hrF7ProConfItemNumSet = new HashSet<>(confItemEntityNumList);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        // key 配置项实体字段 value 引入实体数据ID值
        Map<String, List<Object>> fieldValueMap = new HashMap<>(16);
        Map<String, List<Object>> entityFilterValMap = new HashMap<>(16);
        // First pass: every F7 field aimed at an entity of interest adds the referenced ids from
        // all main rows into one list per entity, so fields sharing a target feed a shared list.
        for (Map.Entry<String, String> relF7ProVsEntityNumEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String entityNum = relF7ProVsEntityNumEntry.getValue();
            String fieldProKey = relF7ProVsEntityNumEntry.getKey();
            if (hrF7ProConfItemNumSet.contains(entityNum)) {
                entityFilterValMap.putIfAbsent(entityNum, new ArrayList<>(10));
                List<Object> relF7IdFilterList = entityFilterValMap.get(entityNum);
                List<Object> fieldValues = new ArrayList<>(10);
                List<FieldBo> relF7FieldBoList = ConfItemUtils.getRelF7FieldBoByPropName(rowDataBoList, fieldProKey);
                // getRelF7IdVal supplies the referenced id of each matching field; a row without
                // the field adds nothing.
                relF7FieldBoList.forEach(fieldBo -> fieldValues.add(fieldBo.getRelF7IdVal()));
                relF7IdFilterList.addAll(fieldValues);
            }
        }
        // Second pass runs only after all fields are gathered, so each field gets its entity's
        // full list; f1→X giving [1] and f2→X giving [2] end as f1:[1,2] and f2:[1,2], both keys
        // sharing one list object.
        for (Map.Entry<String, String> relF7ProVsEntityNumEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String entityNum = relF7ProVsEntityNumEntry.getValue();
            String fieldProKey = relF7ProVsEntityNumEntry.getKey();
            if (hrF7ProConfItemNumSet.contains(entityNum)) {
                List<Object> relF7FilterValList = entityFilterValMap.get(entityNum);
                fieldValueMap.put(fieldProKey, relF7FilterValList);
            }
        }
        return fieldValueMap;
    }

    /**
     * 多基础资料属性值的处理
     * @param fieldValues 字段值
     * @param mulBaseRowList 多基础资料属性值实体数据
     */
    private void handleMulBaseDataRowDataBo(List<Object> fieldValues, List<RowDataBo> mulBaseRowList) {
        // Each row of a multi-basedata value keeps the referenced record inside its fbasedataid
        // field.
        for (RowDataBo dataRowBo : mulBaseRowList) {
            List<FieldBo> baseFieldBoList = dataRowBo.getFieldBoList();
            List<FieldBo> subBaseFieldBoList = new ArrayList<>(10);
            baseFieldBoList.forEach(bo -> {
                if ("fbasedataid".equals(bo.getFieldName())) {
                    // The fbasedataid value is expanded into field bos so its id can be read.
                    subBaseFieldBoList.addAll(ConfItemUtils.getFieldBoList(bo.getFieldValue()));
                }
            });
            subBaseFieldBoList.forEach(bo -> {
                if ("id".equals(bo.getFieldName())) {
                    // Appends into the caller's list, which in getEntityRefCol is the shared
                    // filter list.
                    fieldValues.add(bo.getFieldValue());
                }
            });
        }
    }

    /**
     * 获取关联子实体的数据
     * @param transferDataParamBo 转储参数对象
     * @param subEntityRelationArr 关联子实体数组对象
     * @param allRelEntityBoMap key 配置项实体编号 value 子实体多行数据
     * @return 关联子实体的数据对象
     */
    private List<RelEntityBo> getRelSubEntityData(TransferDataParamBo transferDataParamBo, DynamicObject[] subEntityRelationArr, Map<String, List<RowDataBo>> allRelEntityBoMap) {
        // An empty relation array returns an empty list, leaving the map as given.
        List<RelEntityBo> relEntityBoList = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(subEntityRelationArr)) {
            // key 为当前实体，value为当前实体要获取数据的字段和过滤Id值
            Map<String, Map<String, Object>> relEntityFilterMap = new HashMap<>(16);
            Set<String> allSourceEntityNumSet = new HashSet<>(16);
            // Seeded with the entities already loaded, normally the main item, so the first
            // relations can use them as source.
            allSourceEntityNumSet.addAll(allRelEntityBoMap.keySet());
            // 遍历设置关联实体的过滤条件
            for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
                Map<String, Object> reEntityDataMap = new HashMap<>(16);
                // 如果当前关联实体或者源实体为空跳出
                if (subEntityRelDyn.getDynamicObject("relentity") == null || subEntityRelDyn.getDynamicObject("sourceentity") == null) {
                    continue;
                }
                String curRelEntityNumber = subEntityRelDyn.getDynamicObject("relentity").getString("number");
                // The related entity becomes a valid source before this relation is checked or
                // loaded, so later relations naming it pass the next check.
                allSourceEntityNumSet.add(curRelEntityNumber);
                String curRelSourceEntityNumber = subEntityRelDyn.getDynamicObject("sourceentity").getString("number");

                // 初始化源实体对应的关联实体的过滤条件HashMap
                if (!allSourceEntityNumSet.contains(curRelSourceEntityNumber)) {
                    // A relation whose source is neither the main item nor an earlier related
                    // entity is skipped; this is why getConfItemSubEntityRelation sorts by
                    // longnumber.
                    continue;
                }
                relEntityFilterMap.computeIfAbsent(curRelSourceEntityNumber, key -> new HashMap<>(8));
                Map<String, Object> fieldFilterMap = relEntityFilterMap.get(curRelSourceEntityNumber);

                // 获取源实体字段和源实体数据
                String sourceFieldNumber = subEntityRelDyn.getString("sourcefieldnumber");
                List<RowDataBo> sourceEntityDataBoList = allRelEntityBoMap.get(curRelSourceEntityNumber);
                // Missing source rows end the whole method, not only this relation, returning the
                // bos collected so far; this also happens when an earlier related entity was
                // accepted as source but loaded no rows.
                if (ObjectUtils.isEmpty(sourceEntityDataBoList)) {
                    // 没有查询到源实体的数据提前结束
                    return relEntityBoList;
                }
                // 实体的数据中获取关联实体字段值
                DynamicObject confItemDyn = subEntityRelDyn.getDynamicObject("configitem");
                Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);
                List<Object> filterRelProValList = new ArrayList<>(10);
                sourceEntityDataBoList.forEach(sourceRelBo -> {
                    // getEntityRefCol appends the source row's values for the field into
                    // filterRelProValList and returns that list.
                    List<Object> entityRefCol = getEntityRefCol(curRelSourceEntityNumber, sourceFieldNumber, sourceRelBo, filterRelProValList);
                    Set<Object> entityRelColSet = new HashSet<>(entityRefCol);
                    entityRelColSet.forEach(filterVal -> filterValVsSourceIdMap.put(filterVal, sourceRelBo.getPkId()));
                });
                String relFieldKey = subEntityRelDyn.getString("relfieldnumber");
                // Values repeated across source rows are queried once; the HashSet drops their
                // order.
                List<Object> deduplicateFilterIdList = deduplicate(filterRelProValList);
                // putIfAbsent keeps the first value list for a source field when several relations
                // use it.
                fieldFilterMap.putIfAbsent(sourceFieldNumber, deduplicateFilterIdList);
                // The related entity is read with the source entity as parent, and needallhis
                // comes from the relation's own configuration item.
                TransferDataParamBo relTransferDataParamBo = new TransferDataParamBo(transferDataParamBo.getConfItemEntityNum(), curRelEntityNumber, relFieldKey, curRelSourceEntityNumber, confItemDyn.getBoolean("needallhis"));
                relTransferDataParamBo.setFieldKeyType(ConfItemUtils.getRelFieldKeyType(curRelEntityNumber, relFieldKey));
                relTransferDataParamBo.setFilterValVsSourceIdMap(filterValVsSourceIdMap);
                // The main bo id-to-index map is passed down unchanged so every related entity
                // shares it.
                relTransferDataParamBo.setMainBoIdVsIdxMap(transferDataParamBo.getMainBoIdVsIdxMap());
                // The related entity is filtered with "in" on the deduplicated source values.
                initParamTransferDataBo(relTransferDataParamBo, "in", deduplicateFilterIdList);
                initEntityRetDataMap(relTransferDataParamBo, reEntityDataMap);
                RelEntityBo relEntityBo = new RelEntityBo(relTransferDataParamBo.getEntityNumber(), relTransferDataParamBo.getParentEntity(), relTransferDataParamBo.getNeedAllHis());
                // For item-class F7 source fields the filter values are replaced before loading;
                // see resetItemClassF7RelIdValList.
                resetItemClassF7RelIdValList(sourceFieldNumber, sourceEntityDataBoList, relTransferDataParamBo, relEntityBo);
                relEntityBo.setConfItemEntityNumber(transferDataParamBo.getConfItemEntityNum());
                List<TransferDataParamBo> relTransferDataParamBoList = new ArrayList<>(10);
                relTransferDataParamBoList.add(relTransferDataParamBo);
                relEntityBo.generateEntityData(relTransferDataParamBoList);
                // Only entities that returned rows are registered as sources for later relations
                // and included in the result.
                if (!CollectionUtils.isEmpty(relEntityBo.getRowDataBoList())) {
                    allRelEntityBoMap.put(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList());
                    relEntityBoList.add(relEntityBo);
                }
            }
        }
        return relEntityBoList;
    }

    /**
     * 如果是根据F7类型的属性转储子实体
     *
     * @param sourceFieldNumber          源实体中F7字段的名字
     * @param sourceEntityDataBoList     源实体的数据实例对象
     * @param relTransferDataParamBo     关联实体的转储参数类
     * @param relEntityBo                关联实体数据对象
     */
    private void resetItemClassF7RelIdValList(String sourceFieldNumber, List<RowDataBo> sourceEntityDataBoList, TransferDataParamBo relTransferDataParamBo, RelEntityBo relEntityBo) {
        String entityNumber = relTransferDataParamBo.getEntityNumber();
        String parentEntity = relTransferDataParamBo.getParentEntity();
        // A dotted path such as "entry.field" is reduced to its last segment, "field", before the
        // metadata check.
        String itemClassF7ProName = sourceFieldNumber;
        if (sourceFieldNumber.contains(".")) {
            String[] proArr = itemClassF7ProName.split("\\.");
            itemClassF7ProName = proArr[proArr.length - 1];
        }
        // Nothing changes unless the parent entity reports this property as an item-class F7.
        if (!MetadataUtils.isF7ItemClass(parentEntity, itemClassF7ProName)) {
            return;
        }

        // The result maps each referenced entity number to id/number maps taken from the source
        // rows.
        Map<String, List<Map<String, Object>>> itemClassF7EntityIdNumMap = relEntityBo.getRelItemClassF7Entity(MetadataUtils.getMainEntityType(parentEntity), sourceEntityDataBoList, itemClassF7ProName);
        Map<String, Set<Object>> entityIdMap = new HashMap<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> itemClassEntry : itemClassF7EntityIdNumMap.entrySet()) {
            entityIdMap.putIfAbsent(itemClassEntry.getKey(), new HashSet<>(16));
            List<Map<String, Object>> idVsNumList = itemClassEntry.getValue();
            if (CollectionUtils.isEmpty(idVsNumList)) {
                continue;
            }
            // Ids are collected per entity, a set dropping repeats.
            idVsNumList.forEach(idNumMap -> entityIdMap.get(itemClassEntry.getKey()).add(idNumMap.get("id")));
        }
        // Only ids referencing the entity being loaded are kept; rows pointing to A ids 1,2 and B
        // id 5 leave [1,2] when loading A.
        Set<Object> itemClassEntityIdSet = entityIdMap.get(entityNumber);
        if (CollectionUtils.isEmpty(itemClassEntityIdSet)) {
            // With no ids for this entity the existing value list is emptied in place rather than
            // replaced.
            relTransferDataParamBo.getFieldValueList().clear();
        } else {
            relTransferDataParamBo.setFieldValueList(new ArrayList<>(itemClassEntityIdSet));
        }
    }

    /**
     * 去重
     * @param list 字段值列表
     * @return 去重后的字段值列表
     */
    private List<Object> deduplicate(List<Object> list) {
        // Order is not preserved, and a null value is kept once.
        return new ArrayList<>(new HashSet<>(list));
    }

    /**
     * 获取引用实体的数据
     * @param curRelSourceEntityNumber 当前引用的源实体编号
     * @param sourceFieldNumber 源实体字段编号
     * @param sourceRowDataBo 源实体数据
     * @param filterRelProValList 关联属性值的过滤值
     * @return 引用实体的数据
     */
    private List<Object> getEntityRefCol(String curRelSourceEntityNumber, String sourceFieldNumber, RowDataBo sourceRowDataBo, List<Object> filterRelProValList) {
        // A blank field name adds nothing and returns the shared list unchanged.
        if (StringUtils.isEmpty(sourceFieldNumber)) {
            // 源实体字段为空时直接返回已有过滤值
            return filterRelProValList;
        }
        MainEntityType sourceDataEntityType = MetadataUtils.getMainEntityType(curRelSourceEntityNumber);
        boolean isRelSourceF7Field = isF7Field(sourceDataEntityType, sourceFieldNumber);
        FieldBo fieldBo = null;
        // For a plain name the row's matching field is looked up; a row without it adds nothing,
        // while a dotted name leaves fieldBo null and goes to the last branch.
        if (!sourceFieldNumber.contains(".")) {
            Optional<FieldBo> fieldBoOptional = sourceRowDataBo.getFieldBoList().stream().filter(bo -> sourceFieldNumber.equals(bo.getFieldName())).findAny();
            if (!fieldBoOptional.isPresent()) {
                return filterRelProValList;
            }
            fieldBo = fieldBoOptional.get();
        }
        if (isRelSourceF7Field && fieldBo != null) {
            // For an F7 field the referenced record's id is added rather than the field value.
            filterRelProValList.add(fieldBo.getRelF7IdVal());
        } else if (sourceFieldNumber.indexOf(".") <= 0 && fieldBo != null) {
            IDataEntityProperty type = MetadataUtils.getItemFromProps(sourceDataEntityType, sourceFieldNumber);
            // A multilingual text adds its value for the current locale, so matching depends on
            // the locale.
            if (type instanceof MuliLangTextProp) {
                ILocaleString mulInfo = (ILocaleString) fieldBo.getFieldValue();
                filterRelProValList.add(mulInfo.getLocaleValue());
            } else if (type instanceof MulBasedataProp) {
                // A multi-basedata value is expanded into the ids of its referenced records.
                List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                handleMulBaseDataRowDataBo(filterRelProValList, mulBaseRowBoList);
            } else {
                filterRelProValList.add(fieldBo.getFieldValue());
            }
        } else {
            // The part before the first dot must name an entry; for "entryentity.org" each entry
            // row is searched for "org".
            int index = sourceFieldNumber.indexOf(".");
            String parentField = sourceFieldNumber.substring(0, index);
            IDataEntityProperty parentPropertyType = MetadataUtils.getItemFromProps(sourceDataEntityType, parentField);
            // A dotted path whose prefix is not an entry adds nothing.
            if (parentPropertyType instanceof EntryProp) {
                Optional<FieldBo> parentOptional = sourceRowDataBo.getFieldBoList().stream().filter(bo -> parentField.equals(bo.getFieldName())).findAny();
                if (!parentOptional.isPresent()) {
                    return filterRelProValList;
                }
                FieldBo entryFieldBo = parentOptional.get();
                List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(entryFieldBo.getFieldValue());
                String field = sourceFieldNumber.substring(index + 1);
                for (RowDataBo subRowBo : entryRowDataBoList) {
                    // The recursion reuses the source entity type and the same list, so values
                    // from all entry rows land in one list.
                    getEntityRefCol(curRelSourceEntityNumber, field, subRowBo, filterRelProValList);
                }
            }
        }
        return filterRelProValList;
    }

    /**
     * 获取配置项关联子实体实体
     * @param entityConfItemNumber 配置项编号
     * @return 关联子实体数组对象
     */
    public DynamicObject[] getConfItemSubEntityRelation(String entityConfItemNumber) {
        // Relation records are read ordered by longnumber ascending; getRelSubEntityData relies on
        // that order, since a relation is only used when its source entity is the main item or was
        // the related entity of an earlier record.
        CommonServiceImpl relEntityConfHelper = new CommonServiceImpl("hrcc_relentityconf");
        return relEntityConfHelper.query("relentity,relcomparator,relfieldnumber,sourceentity,sourcefieldnumber,configitem",
                new QFilter[]{
                        new QFilter("configitemnumber", "=", entityConfItemNumber)
                },
                " longnumber asc");
    }

}
