/*
 * Maps the rows of an imported configuration package onto rows already in the database, so that
 * package ids can be rewritten to database ids before the data is saved. For an entity,
 * compareMainEntityAndUpId builds a composite key string from the key fields of each database row.
 * updateEntityDataId matches package rows against those keys and records every package id to
 * database id pair in the shared RowDataUpParamBo. That recorded map then drives the rewrites of
 * masterid, struct long ids, boid and references to sub-entities, and through upHisEventData the
 * vid and boid of change events. All changes are made in place on the RowDataBo and FieldBo
 * objects held by the parameter bean, so call order matters: later rewrites only see ids already
 * recorded, and syncEntityItselfData finally deletes by filter and saves the converted rows.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.enums.HisEventEntityTypeEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBean;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    /**
     * Reports the entity number, row count, delete filter and elapsed time of each delete-and-save
     * in syncEntityItselfData.
     */
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * 更新内部关联关系数据
     *
     * @param rowDataUpParamBo 设置-批量转化参数
     */
    private void upCtrRelTableData(RowDataUpParamBo rowDataUpParamBo) {
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        // Nothing to rewrite when the entity has no control relation rows; otherwise the rewrite
        // is handed to replaceAllCtrlId together with the recorded id map.
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)) {
            return;
        }
        replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, dataIdVsDbIdMap);
    }

    /**
     * 更新变更事件的数据
     *
     * @param rowDataUpParamBo 设置-批量转化参数
     */
    public void upHisEventData(RowDataUpParamBo rowDataUpParamBo) {
        // 1. 没有id映射关系时无需处理
        if (rowDataUpParamBo.getDataIdVsDbIdMap().size() == 0) {
            return;
        }
        // Both passes below mutate the event rows in place. The set filled by the version pass is
        // the only thing that selects rows for the business event pass, so the version pass must
        // run first.
        List<HisEventBo> entityHisEventBoList = rowDataUpParamBo.getEntityHisEventBoList();
        // 需要更新boid的业务事件id
        Set<Long> failBizEventIdSet = new HashSet<>(16);
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        // 2. 更新版本事件的vid为数据库id, 并收集关联的业务事件id
        updateVerEventRowData(entityHisEventBoList, failBizEventIdSet, dataIdVsDbIdMap);
        // 3. 处理failBizEventIdSet中的业务事件, boid更新为数据库id
        updateBizEventRowData(entityHisEventBoList, failBizEventIdSet, dataIdVsDbIdMap);
    }

    /**
     * @param entityHisEventBoList   实体对应的变更事件数据
     * @param needUpBizEventIdSet    需要更新boid的业务事件id
     * @param dataIdVsDbIdMap 实体id和数据库id映射关系
     */
    private void updateVerEventRowData(List<HisEventBo> entityHisEventBoList, Set<Long> needUpBizEventIdSet, Map<Object, Object> dataIdVsDbIdMap) {
        // Example: with map {101→9001}, a version event row with vid 101 and busievent 55 gets vid
        // 9001 and 55 is collected. A version row whose vid is not in the map stays in the event
        // list unchanged, but its busievent is not collected.
        for (HisEventBo hisEventBo : entityHisEventBoList) {
            String hisEventType = hisEventBo.getHisEventType();
            // 处理版本事件
            if (HisEventEntityTypeEnum.VER_EVENT_TYPE.getType().equals(hisEventType)) {
                List<RowDataBo> versionHisEventRowDataBoList = hisEventBo.getRowDataBoList();
                List<RowDataBo> newVersionHisEventRowDataBoList = new ArrayList<>(10);
                for (RowDataBo rowDataBo : versionHisEventRowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    // A row with no vid field keeps this flag true, so its busievent is still
                    // collected.
                    boolean isNeedUpVId = true;
                    // vid存在对应的数据库id时替换为数据库id, 否则不处理该版本事件
                    for (FieldBo fieldBo : fieldBoList) {
                        // Only the first vid field is looked at, because both branches leave the
                        // loop once it is found.
                        if ("vid".equals(fieldBo.getFieldName()) && !dataIdVsDbIdMap.containsKey(fieldBo.getFieldValue())) {
                            isNeedUpVId = false;
                            break;
                        } else if ("vid".equals(fieldBo.getFieldName()) && dataIdVsDbIdMap.containsKey(fieldBo.getFieldValue())) {
                            fieldBo.setFieldValue(dataIdVsDbIdMap.get(fieldBo.getFieldValue()));
                            break;
                        }
                    }
                    if (isNeedUpVId) {
                        newVersionHisEventRowDataBoList.add(rowDataBo);
                    }
                }
                // 收集vid已更新的版本事件关联的业务事件id
                for (RowDataBo verRowDataBo : newVersionHisEventRowDataBoList) {
                    List<FieldBo> verFieldBoList = verRowDataBo.getFieldBoList();
                    for (FieldBo verFieldBo : verFieldBoList) {
                        if ("busievent".equals(verFieldBo.getFieldName())) {
                            // The same idToLong conversion is later applied to business event pk
                            // ids, so both sides of the contains check use Long keys.
                            needUpBizEventIdSet.add(idToLong(verFieldBo.getFieldValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites boid only on business event rows whose pk id was collected by the version pass;
     * other business events keep their boid even when it appears in the map. Continuing the
     * example, business row 55 with boid 101 gets boid 9001.
     */
    private void updateBizEventRowData(List<HisEventBo> entityHisEventBoList, Set<Long> failBizEventIdSet, Map<Object, Object> packetPkIdVsDbPkIdMap) {
        // Returning early also covers the case where no version event matched the map.
        if (CollectionUtils.isEmpty(failBizEventIdSet)) {
            return;
        }
        for (HisEventBo hisEventBo : entityHisEventBoList) {
            String hisEventType = hisEventBo.getHisEventType();
            // 处理业务事件
            if (HisEventEntityTypeEnum.BIZ_EVENT_TYPE.getType().equals(hisEventType)) {
                List<RowDataBo> bizHisEventRowDataBoList = hisEventBo.getRowDataBoList();
                for (RowDataBo rowDataBo : bizHisEventRowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    if (!failBizEventIdSet.contains(idToLong(rowDataBo.getPkId()))) {
                        continue;
                    }
                    // boid存在对应的数据库id时, 替换为数据库id
                    for (FieldBo fieldBo : fieldBoList) {
                        // Every boid field in a selected row is checked, and a boid that is absent
                        // from the map is left as it is.
                        if ("boid".equals(fieldBo.getFieldName()) && packetPkIdVsDbPkIdMap.containsKey(fieldBo.getFieldValue())) {
                            fieldBo.setFieldValue(packetPkIdVsDbPkIdMap.get(fieldBo.getFieldValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the caller's collections with every pk id of the entity's package rows and, for each
     * key field, the set of values seen. The map keys are named so they can serve as query
     * property names.
     */
    private void getKeyFieldValue(List<RowDataBo> entityRowDataBoList, Set<String> keyFieldSet, Set<Object> pkIdSet,
        Map<String, Set<Object>> keyFieldMap) {
        // 收集实体下全部数据的主键值, 以及关键字段的值
        entityRowDataBoList.forEach(bo -> {
            pkIdSet.add(bo.getPkId());
            bo.getFieldBoList().stream().filter(fieldBo -> keyFieldSet.contains(fieldBo.getFieldName())).forEach(fieldBo -> {
                // f7字段的编码作为关键字段进行关联
                if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldBo.getFieldType())) {
                    Map<String, Object> f7FieldMap = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    String numberVal = (String)f7FieldMap.get("number");
                    if (StringUtils.isNotEmpty(numberVal)) {
                        String f7RelProKey =  fieldBo.getFieldName() + "." + "number";
                        keyFieldMap.putIfAbsent(f7RelProKey, new HashSet<>(10));
                        keyFieldMap.get(f7RelProKey).add(numberVal);
                    }
                } else {
                    // putIfAbsent keeps the first set, so values from all rows accumulate under
                    // one key and duplicates collapse.
                    keyFieldMap.putIfAbsent(fieldBo.getFieldName(), new HashSet<>(10));
                    keyFieldMap.get(fieldBo.getFieldName()).add(fieldBo.getFieldValue());
                }
            });
        });
    }

    /**
     * 包部更新实体数据查询数据库数据的条件
     * @param rowDataUpParamBo 设置-批量转化参数
     * @param pkIdSet 实体的主键id
     * @param keyFieldMap 关键字段和对应的数据
     * @return QFilter[]
     */
    private QFilter[] getUpEntityFilter(RowDataUpParamBo rowDataUpParamBo, Set<Object> pkIdSet, Map<String, Set<Object>> keyFieldMap) {
        // 在库已有数据, 在包中也存在
        QFilter filter = new QFilter("id", "in", pkIdSet);
        // 历史模式按boid查询
        if (rowDataUpParamBo.getHisMod()) {
            // In history mode the same package pk ids are matched against boid instead of id, so
            // every database row carrying one of those boids qualifies.
            filter = new QFilter("boid", "in", pkIdSet);
        }
        // 在库数据和包中数据的关键字段值一致, 但是主键id不一致时进行匹配
        QFilter keyFieldFilter = null;
        // Each key field adds an in condition, and these are chained with and, so a database row
        // must match on every key field. For example, {number: {A01}, org.number: {X}} gives
        // number in (A01) and org.number in (X).
        if (!ObjectUtils.isEmpty(keyFieldMap)) {
            for (Map.Entry<String, Set<Object>> keyFieldEntry : keyFieldMap.entrySet()) {
                if (keyFieldFilter == null) {
                    keyFieldFilter = new QFilter(keyFieldEntry.getKey(), "in", keyFieldEntry.getValue());
                } else {
                    keyFieldFilter.and(new QFilter(keyFieldEntry.getKey(), "in", keyFieldEntry.getValue()));
                }
            }
        }
        // 历史模式且不需要全部历史时, 只查询datastatus为1的数据
        QFilter verDataStatusFilter = null;
        // Outside this case verDataStatusFilter stays null, and so does the first slot of the
        // returned array.
        if (rowDataUpParamBo.getHisMod() && !rowDataUpParamBo.getNeedAllHis()) {
            verDataStatusFilter = new QFilter("datastatus", "=", "1");
        }
        if (keyFieldFilter != null) {
            // The key field conditions are attached with or, so a row qualifies either by its
            // id/boid or by its key field values.
            filter.or(keyFieldFilter);
        }
        return new QFilter[]{verDataStatusFilter, filter};
    }

    /**
     * 实体数据的id重复处理: 如果包数据的id在库存在(包数据不全部生成新id), 就需要将在关联实体id字段值处理为新的id
     * @param rowDataUpParamBo 设置-批量转化参数
     * @param dbEntityDynList 数据库数据
     * @param confItemValidBo 配置项校验业务领域服务
     */
    public void compareMainEntityAndUpId(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList,
        ConfItemValidBo confItemValidBo) {
        // 1. 获取包中实体的数据
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // Both collections are filled by getDbKeyFieldsValVsIdMap and consumed by
        // updateEntityDataId within the same branch.
        Set<Object> dbPkIdSet = new HashSet<>(16);
        Map<Object, Object> dbKeyFieldsProValVsIdMap = new HashMap<>(16);
        // hisMod is unboxed in the condition below, so getHisMod must not return null. needAllHis
        // is unboxed only when hisMod is true.
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Boolean needAllHis = rowDataUpParamBo.getNeedAllHis();
        // The first and last branches do the same key-based matching. Only history mode with all
        // history requested hands the comparison to validNeedAllHisData instead.
        if (hisMod && !needAllHis) {
            // 历史数据,不处理全部历史的数据: 比对关键字段构建出id关联关系(包的id作为key, 库的id作为为value)
            getDbKeyFieldsValVsIdMap(rowDataUpParamBo, dbEntityDynList, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            updateEntityDataId(rowDataUpParamBo, dbPkIdSet, dbKeyFieldsProValVsIdMap);
        } else if (hisMod) {
            // 历史数据, 处理全部历史的数据: 交由校验处理
            confItemValidBo.validNeedAllHisData(rowDataUpParamBo, dbEntityDynList, entityRowDataBoList);
        } else {
            // 非历史数据: 比对关键字段构建出id关联关系(包的id作为key, 库的id作为为value)
            getDbKeyFieldsValVsIdMap(rowDataUpParamBo, dbEntityDynList, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            updateEntityDataId(rowDataUpParamBo, dbPkIdSet, dbKeyFieldsProValVsIdMap);
        }
        // 2. 更新实体数据关联的配置项的classF7字段值
        updateEntityRelItemClassF7Id(rowDataUpParamBo);
        // 3. 包中存在id重复的数据需要提示
        confItemValidBo.validPacketPkIdRepeat(rowDataUpParamBo);
    }

    /**
     * 如果包数据的id在库存在(包数据不全部生成新id), 就需要将包id修改为新的id
     * @param rowDataUpParamBo 设置-批量转化参数
     * @param dbPkIdSet 数据库中数据id
     * @param dbKeyFieldsProValVsIdMap 数据库中数据的实体关键字段值与id的映射关系
     */
    public void updateEntityDataId(RowDataUpParamBo rowDataUpParamBo, Set<Object> dbPkIdSet,
        Map<Object, Object> dbKeyFieldsProValVsIdMap) {
        // Package rows whose pk id is already a database id are left untouched. Every other row is
        // matched by a composite key string and, on a hit, rewritten to the database id.
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        Map<Long, Long> oldBoVsDbBoIdMap = new HashMap<>(16);
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object dataPkId = rowDataBo.getPkId();
            if (dbPkIdSet.contains(dataPkId)) {
                continue;
            }
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            StringBuilder dataKeyFieldsValue = new StringBuilder();
            // Key field values are concatenated with no separator, in keyFieldSet iteration order,
            // and a null value appends the text null. In history mode the iscurrentversion value
            // is appended after each key field value.
            for (String keyFieldProName : keyFieldSet) {
                Object keyFieldProValue = ConfItemUtils.getFieldValueByPropName(fieldBoList, keyFieldProName);
                if (hisMod) {
                    dataKeyFieldsValue.append(keyFieldProValue).append(ConfItemUtils.getFieldValueByPropName(fieldBoList, "iscurrentversion"));
                } else {
                    dataKeyFieldsValue.append(keyFieldProValue);
                }
            }
            // Example outside history mode: key field number "HR01" gives the key "HR01". If a
            // database row with id 9001 has the same number, package row 101 is recorded as
            // 101→9001 and its id and masterid fields become 9001. When there is no match, the row
            // and the map stay unchanged.
            Object dbPkId = dbKeyFieldsProValVsIdMap.get(dataKeyFieldsValue.toString());
            if (dbPkId == null) {
                continue;
            }
            // The pair is stored in the shared map, which the event, reference and boid rewrites
            // read afterwards.
            dataIdVsDbIdMap.put(dataPkId, dbPkId);
            rowDataBo.setPkId(dbPkId);
            for (FieldBo fieldBo : fieldBoList) {
                Object fieldValue = fieldBo.getFieldValue();
                // 2.2 修改主键id/masterid为数据库的主键
                if ("id".equals(fieldBo.getFieldName())) {
                    fieldBo.setFieldValue(dbPkId);
                    rowDataBo.setPkId(dbPkId);
                } else if (StringUtils.equals("masterid", fieldBo.getFieldName())) {
                    fieldBo.setFieldValue(dbPkId);
                }
                // Only rows whose iscurrentversion is Boolean.TRUE add an old id to database id
                // pair. upEntityBoId then applies these pairs to the boid of every row, including
                // rows that were not matched.
                if (hisMod && "iscurrentversion".equals(fieldBo.getFieldName()) && Boolean.TRUE == fieldValue) {
                    oldBoVsDbBoIdMap.put(idToLong(dataPkId), idToLong(dbPkId));
                }
            }
            // 2.3 实体id发生变化, 结构长id中对应改id需要更新
            upEntityStructLongId(rowDataUpParamBo, rowDataBo, dataPkId, dbPkId);
        }
        // 2.4 实体id发生变化, boid对应改id需要更新
        upEntityBoId(entityRowDataBoList, hisMod, oldBoVsDbBoIdMap);
        // Registration happens before handleConfItemRelFieldId, which reads the per-entity maps
        // kept in the same bean.
        buildEntityDataIdVsDbIdMap(rowDataUpParamBo, dataIdVsDbIdMap);
        handleConfItemRelFieldId(rowDataUpParamBo);
    }

    /**
     * 非关联实体时, 将引用子实体的字段值替换为子实体数据的数据库id
     * @param rowDataUpParamBo 设置-批量转化参数
     */
    private void handleConfItemRelFieldId(RowDataUpParamBo rowDataUpParamBo) {
        // Runs only for non-related entities that have sub-entity relations. A field is rewritten
        // when its name maps to sub-entity numbers, it is not a base data field and it is not the
        // id field.
        DynamicObject[] subEntityRelationArr = rowDataUpParamBo.getSubEntityRelationArr();
        if (rowDataUpParamBo.getRelEntity() || ObjectUtils.isEmpty(subEntityRelationArr)) {
            return;
        }
        Map<String, Map<Object, Object>> allEntityDataIdVsDbIdMap = rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        Map<String, Set<String>> sourceFieldNumVsRelSubEntityNumMap = rowDataUpParamBo.getSourceFieldNumVsRelSubEntityNumMap(rowDataUpParamBo.getEntityNumber());
        for (RowDataBo rowDataBo : rowDataUpParamBo.getEntityRowDataBoList()) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldName = fieldBo.getFieldName();
                Set<String> relSubEntityNumSet = sourceFieldNumVsRelSubEntityNumMap.get(fieldName);
                String fieldType = fieldBo.getFieldType();
                if (CollectionUtils.isEmpty(relSubEntityNumSet) || StringUtils.equals(
                    EntityPropertyTypeEnum.BASE_DATA_PROP.getByType(), fieldType) || StringUtils.equals("id", fieldName)) {
                    continue;
                }
                Object fieldValue = fieldBo.getFieldValue();
                // Each related sub-entity's map is tried in turn. The lookup uses the field's
                // current value, so a replacement made for one sub-entity is what the next one
                // looks up, while the comparison below still uses the value read before the loop.
                relSubEntityNumSet.forEach(subEntityNum -> {
                    Map<Object, Object> entityDataIdVsDbIdMap = allEntityDataIdVsDbIdMap.get(subEntityNum);
                    if (ObjectUtils.isEmpty(entityDataIdVsDbIdMap)) {
                        return;
                    }
                    // 存在对应的id, 则需要设置新的id进去
                    Object dbIdValue = entityDataIdVsDbIdMap.get(fieldBo.getFieldValue());
                    // Values are compared as strings, so 9001 and "9001" count as equal and leave
                    // the field unchanged. A value of 101 with sub-entity map {101→9001} becomes
                    // 9001.
                    if (dbIdValue != null && !StringUtils.equals(dbIdValue + "", fieldValue + "")) {
                        fieldBo.setFieldValue(dbIdValue);
                    }
                });
            }
        }
    }

    /**
     * 构建实体数据导入前id和数据库id的映射关系, 按实体标识存入全部实体的映射关系中
     * @param rowDataUpParamBo 设置-批量转化参数
     * @param dataIdVsDbIdMap 实体数据id和新数据库id的映射关系
     */
    private void buildEntityDataIdVsDbIdMap(RowDataUpParamBo rowDataUpParamBo, Map<Object, Object> dataIdVsDbIdMap) {
        // Empty maps are not registered. putIfAbsent keeps any existing entry for the entity
        // number, so a later call for the same entity does not replace it.
        if (!ObjectUtils.isEmpty(dataIdVsDbIdMap)) {
            Map<String, Map<Object, Object>> allRelEntityDataIdVsDbIdMap = rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
            String entityNumber = rowDataUpParamBo.getEntityNumber();
            allRelEntityDataIdVsDbIdMap.putIfAbsent(entityNumber, dataIdVsDbIdMap);
        }
    }

    /**
     * 数据库主键ID变更, 则结构长保存的ID值也需要进行更改
     *
     * @param rowDataUpParamBo 设置-批量转化参数
     * @param rowDataBo 需要转化的实体数据
     * @param dataPkId  实体数据主键ID
     * @param dbPkId    数据库主键ID
     */
    private void upEntityStructLongId(RowDataUpParamBo rowDataUpParamBo, RowDataBo rowDataBo, Object dataPkId,
        Object dbPkId) {
        // For related entities each occurrence of "!" followed by the old id is replaced, so
        // "5!101" becomes "5!9001"; structLongId must be non-null here. Other entities simply take
        // the database id as their struct long id.
        if (rowDataUpParamBo.getRelEntity()) {
            String oldStructLongId = rowDataBo.getStructLongId();
            rowDataBo.setStructLongId(oldStructLongId.replaceAll("!" + dataPkId, "!" + dbPkId));
        } else {
            rowDataBo.setStructLongId(dbPkId.toString());
        }
    }

    /**
     * 数据库主键ID变更, 数据的boid需要更新为对于数据库的id
     *
     * @param entityRowDataBoList 实体数据
     * @param isHis 是否历史
     * @param oldBoVsDbBoIdMap 需要更新的boVsDbBoIdMap
     */
    private void upEntityBoId(List<RowDataBo> entityRowDataBoList, boolean isHis, Map<Long, Long> oldBoVsDbBoIdMap) {
        // Only history mode produces boid pairs. All rows are scanned, not just matched ones, so
        // any row whose boid was an old current-version id follows it: with 101→9001 recorded,
        // boid 101 becomes 9001. The field name is compared case-insensitively, and the row's own
        // boId is updated too.
        if (!isHis || CollectionUtils.isEmpty(oldBoVsDbBoIdMap)) {
            return;
        }
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            // 更新字段中的boid
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                if ("boid".equalsIgnoreCase(fieldBo.getFieldName())) {
                    Long dbBoId = oldBoVsDbBoIdMap.get(idToLong(fieldBo.getFieldValue()));
                    if (dbBoId == null) {
                        continue;
                    }
                    fieldBo.setFieldValue(dbBoId);
                    rowDataBo.setBoId(dbBoId);
                }
            }
        }
    }

    /**
     * 构建数据库中实体关键字段值与id的映射关系
     * @param rowDataUpParamBo 设置-批量转化参数
     * @param dbEntityDynList 数据库中实体数据
     * @param dbPkIdSet 数据库中数据id set
     * @param dbKeyFieldsProValVsIdMap 数据库中实体关键字段值与id的映射关系
     */
    private void getDbKeyFieldsValVsIdMap(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList,
        Set<Object> dbPkIdSet, Map<Object, Object> dbKeyFieldsProValVsIdMap) {
        // Key field values are read in the main entity's metadata property order. In history mode
        // iscurrentversion is appended once at the end, and the resulting string is the lookup key
        // used by updateEntityDataId.
        DataEntityPropertyCollection entityProperties = MetadataUtils.getMainEntityType(
            rowDataUpParamBo.getEntityNumber()).getProperties();
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        // 构建数据库中实体id set和实体关键字段值与id的映射关系
        for (DynamicObject dbEntityDyn : dbEntityDynList) {
            Object dbPkId = dbEntityDyn.get("id");
            // Every queried id goes into dbPkIdSet, so package rows that already carry one of
            // these ids are skipped later.
            dbPkIdSet.add(dbPkId);
            StringBuilder dbKeyFieldsValue = new StringBuilder();
            for (IDataEntityProperty property : entityProperties) {
                String proName = property.getName();
                if (keyFieldSet.contains(proName)) {
                    dbKeyFieldsValue.append((Object) dbEntityDyn.get(proName));
                }
            }
            if (hisMod) {
                dbKeyFieldsValue.append(dbEntityDyn.getString("iscurrentversion"));
            }
            // When two database rows give the same key string, the later row's id is the one left
            // in the map.
            dbKeyFieldsProValVsIdMap.put(dbKeyFieldsValue.toString(), dbPkId);
        }
    }

    /**
     * 从数据库中获取实体数据
     * @param entityNumber 实体标识
     * @param selectFields 包含的字段
     * @param filterArr 过滤条件
     * @return List<DynamicObject> 获取到的数据
     */
    private List<DynamicObject> getEntityDynListFromDb(String entityNumber, String selectFields, QFilter[] filterArr) {
        // A thin wrapper that queries original rows through the common entity service for the
        // given entity number.
        return CommonEntityServiceFactory.getEntityService(entityNumber).queryOriginalList(selectFields, filterArr);
    }

    /**
     * 同步实体本身的数据
     * @param configItemSyncEntityDataBean 配置项对应实体数据同步Bean
     * @param entityDelFilter 删除条件
     * @param entityBo 实体结构bo
     */
    private void syncEntityItselfData(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
        QFilter entityDelFilter, EntityBo entityBo) {
        // Nothing is deleted or saved when the package holds no rows for the entity, even if a
        // delete filter is given.
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBean.getEntityRowDataBoList();
        String entityNumber = configItemSyncEntityDataBean.getEntityNumber();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        // 1. 将包中找到的转化为更新的数据
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        List<DynamicObject> newDataDynList = new ArrayList<>(10);
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            // Each row gets a fresh empty object from the entity's service, which the entity
            // structure then fills from the row.
            DynamicObject entityDyn = entityService.generateEmptyDynamicObject();
            entityBo.boToDynamicObject(entityDyn, rowDataBo);
            newDataDynList.add(entityDyn);
        }
        // 2. 执行删除/保存操作
        long startTime = System.currentTimeMillis();
        // Deletion runs before the save, so database rows matched by the filter are removed before
        // the converted rows are written; an empty filter skips deletion. Timing starts after
        // conversion, so the logged cost covers only the delete and the save.
        if (!ObjectUtils.isEmpty(entityDelFilter)) {
            entityService.deleteByFilter(new QFilter[] {entityDelFilter});
        }
        if (!ObjectUtils.isEmpty(entityRowDataBoList)) {
            batchSaveEntityData(entityService, newDataDynList);
        }
        LOG.info(
            "ConfigItemDomainServiceImpl.entityDelAndSave,entityNumber={},newDataDynList.size={},cost={}ms,delFilter={}",
            entityNumber, newDataDynList.size(), System.currentTimeMillis() - startTime, entityDelFilter);
    }

}
