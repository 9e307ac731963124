/*
 * Loads one entity's rows for a configuration-item transfer, plus the data that travels with them.
 * generateEntityData walks the transfer parameters in order: it resolves entity and metadata,
 * queries matching ids (widened to other versions of the same business object for history-model
 * entities), loads full objects and turns them into RowDataBo rows. Each batch passes through the
 * subclass hook handleRowData before being appended, so the hook still sees the earlier row count.
 * History-model entities also append HisEventBo event data, and controlled entities append
 * CtrlRelTableBo insert statements built from their control tables.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hdtc.hrcc.business.common.enums.HisEventEntityTypeEnum;
import kd.hdtc.hrcc.business.common.enums.TransferCtrExtEnum;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;

/**
 * @description 配置项转储的实体数据bo：按转储参数读取实体数据，及其历史事件数据、管控表数据与引用的F7实体
 */
public abstract class EntityDataBo extends EntityBo {

    /**
     * 管控表每次读取的数据id个数
     */
    private static final int CTRL_TABLE_BATCH_SIZE = 1000;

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
    private Boolean hisMod = Boolean.FALSE;

    /**
     * 是否启用基础资料管控
     */
    private Boolean controlMod = Boolean.FALSE;

    /**
     * 实体数据
     */
    private List<RowDataBo> rowDataBoList = new ArrayList<>(10);

    /**
     * 历史模型实体的事件数据
     */
    private List<HisEventBo> hisEventBoList = new ArrayList<>(10);

    /**
     * 管控表数据
     */
    private List<CtrlRelTableBo> ctrlRelTableBoList = new ArrayList<>(10);

    /**
     * 实体（含分录）的F7属性与其引用实体编码的映射；分类F7引用的实体随数据而定，映射为空串
     */
    private Map<String, String> relF7ProVsF7EntityNumMap = new HashMap<>(16);

    protected EntityDataBo() {
    }

    /**
     * Routes needAllHis through its setter so a null argument is stored as false.
     */
    protected EntityDataBo(String entityNumber, String parentEntity, Boolean needAllHis) {
        super(entityNumber);
        this.parentEntity = parentEntity;
        setNeedAllHis(needAllHis);
    }

    /**
     * 按各转储参数（fieldKey cp fieldValueList）读取实体数据并转为行数据；
     * 历史模型实体另取同一业务对象的其它版本（不需全部历史时只取生效与当前版本）及事件数据，
     * 启用管控的实体另取管控表数据
     *
     * @param transferDataParamBoList 转储参数
     */
    public void generateEntityData(List<TransferDataParamBo> transferDataParamBoList) {
        // An empty or null parameter list leaves every collected list untouched.
        if (CollectionUtils.isEmpty(transferDataParamBoList)) {
            return;
        }
        for (TransferDataParamBo transferDataParamBo : transferDataParamBoList) {
            // A parameter without its own entity number falls back to this object's number.
            String entityNumber = StringUtils.isNotEmpty(transferDataParamBo.getEntityNumber())
                    ? transferDataParamBo.getEntityNumber() : getEntityNumber();
            // Only the first resolved number is adopted; later parameters naming other entities
            // still load their rows but do not rename this object.
            if (StringUtils.isEmpty(getEntityNumber())) {
                setEntityNumber(entityNumber);
            }
            MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
            // The metadata on the parameter is reused only when it describes the same entity;
            // otherwise it is read again by number.
            if (dataEntityType == null || !entityNumber.equals(dataEntityType.getName())) {
                dataEntityType = MetadataUtils.getMainEntityType(entityNumber);
            }
            // Both flags are recomputed for every parameter, so after the loop they reflect the
            // last parameter's entity, while the F7 map below keeps accumulating across
            // parameters.
            this.hisMod = MetadataUtils.hisEntity(entityNumber);
            this.controlMod = MetadataUtils.checkBaseDataCtrl(entityNumber);
            initRelF7ProMap(entityNumber, dataEntityType);

            DynamicObject[] dataDyns = loadEntityDyns(transferDataParamBo, entityNumber, dataEntityType);
            if (dataDyns.length == 0) {
                continue;
            }
            List<RowDataBo> entityRowDataBoList = new ArrayList<>(dataDyns.length);
            for (DynamicObject dataDyn : dataDyns) {
                RowDataBo rowDataBo = dynamicObjectToBo(dataDyn);
                // The business-object id is copied only for history-model entities that have that
                // property; getHisEventData later drops rows without it.
                if (hisMod && dataEntityType.getProperties().containsKey(BO_ID)) {
                    rowDataBo.setBoId(dataDyn.getLong(BO_ID));
                }
                entityRowDataBoList.add(rowDataBo);
            }
            // The hook runs before addAll, so getRowDataBoList().size() inside it is the index the
            // first row of this batch will get; rows enter the hook in dataDyns order.
            handleRowData(transferDataParamBo, dataDyns, entityRowDataBoList);
            rowDataBoList.addAll(entityRowDataBoList);
            // Event and control data are fetched per batch and appended, so they follow the order
            // in which parameters were processed.
            if (hisMod) {
                hisEventBoList.addAll(getHisEventData(entityNumber, entityRowDataBoList));
            }
            if (controlMod) {
                ctrlRelTableBoList.addAll(getCtrlRelTableData(dataEntityType, entityRowDataBoList));
            }
        }
    }

    /**
     * 读取的数据转为行数据后的处理（设置结构长id等），在行数据加入本实体数据前调用
     *
     * @param transferDataParamBo 转储参数
     * @param dataDyns            读取的数据
     * @param entityRowDataBoList 与 dataDyns 顺序一致的行数据
     */
    protected abstract void handleRowData(TransferDataParamBo transferDataParamBo, DynamicObject[] dataDyns, List<RowDataBo> entityRowDataBoList);

    private void initRelF7ProMap(String entityNumber, MainEntityType dataEntityType) {
        // Metadata-derived entries go in first; the item-class pass below uses putIfAbsent and so
        // never overrides them.
        relF7ProVsF7EntityNumMap.putAll(MetadataUtils.getEntityRefF7ProMap(entityNumber));
        putItemClassProMap(dataEntityType);
    }

    private void putItemClassProMap(IDataEntityType dataEntityType) {
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            // Entry properties are descended into recursively, so item-class fields inside entries
            // and nested entries are mapped too.
            if (property instanceof EntryProp) {
                putItemClassProMap(((EntryProp) property).getItemType());
            } else if (property instanceof ItemClassProp) {
                String baseEntityId = ((ItemClassProp) property).getBaseEntityId();
                // An item-class field with no base entity id is mapped to an empty string, which
                // MainEntityBo later filters out.
                relF7ProVsF7EntityNumMap.putIfAbsent(property.getName(), baseEntityId == null ? "" : baseEntityId);
            }
        }
    }

    /**
     * 按 fieldKey cp fieldValueList 读取完整的实体数据；无过滤值时不读取
     */
    private DynamicObject[] loadEntityDyns(TransferDataParamBo transferDataParamBo, String entityNumber, MainEntityType dataEntityType) {
        List<Object> fieldValueList = transferDataParamBo.getFieldValueList();
        String fieldKey = transferDataParamBo.getFieldKey();
        // Without a field key or values there is no filter, so nothing is loaded rather than the
        // whole table.
        if (StringUtils.isEmpty(fieldKey) || CollectionUtils.isEmpty(fieldValueList)) {
            return new DynamicObject[0];
        }
        // A blank operator means "in"; a given one is trimmed before use.
        String cp = StringUtils.isEmpty(transferDataParamBo.getCp()) ? "in" : transferDataParamBo.getCp().trim();
        // Only "in" and "not in" take the whole value list; any other operator compares with the
        // first value alone, so cp "=" with values [5, 7] filters fieldKey = 5.
        Object filterValue = "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp) ? fieldValueList : fieldValueList.get(0);
        Set<Object> idSet = queryIdSet(entityNumber, new QFilter(fieldKey, cp, filterValue));
        // Ids of other versions are added to the matched ids; the LinkedHashSet keeps each id once
        // and the first-matched ids first.
        if (hisMod && !idSet.isEmpty() && dataEntityType.getProperties().containsKey(BO_ID)) {
            idSet.addAll(queryHisVersionIdSet(entityNumber, dataEntityType, idSet));
        }
        if (idSet.isEmpty()) {
            return new DynamicObject[0];
        }
        // The load is driven by the collected ids, so rows reached only through other versions are
        // loaded alongside the matched ones.
        return BusinessDataServiceHelper.load(idSet.toArray(), dataEntityType);
    }

    /**
     * 同一业务对象的其它版本数据id
     */
    private Set<Object> queryHisVersionIdSet(String entityNumber, MainEntityType dataEntityType, Set<Object> idSet) {
        // First maps the matched ids to their business-object ids, skipping empty ones, then
        // queries every row sharing those business-object ids.
        DynamicObjectCollection boIdDynCol = QueryServiceHelper.query(entityNumber, ID + "," + BO_ID,
                new QFilter[]{new QFilter(ID, "in", idSet)});
        Set<Object> boIdSet = boIdDynCol.stream().map(dyn -> dyn.get(BO_ID)).filter(boId -> !isEmptyId(boId))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (boIdSet.isEmpty()) {
            return new LinkedHashSet<>(0);
        }
        QFilter hisFilter = new QFilter(BO_ID, "in", boIdSet);
        // Unless all history is wanted, and only when the entity has a data-status property,
        // versions are limited to status "1" or the current version; the originally matched ids
        // stay in the caller's set either way.
        if (!Boolean.TRUE.equals(needAllHis) && dataEntityType.getProperties().containsKey(DATA_STATUS)) {
            hisFilter.and(new QFilter(DATA_STATUS, "=", "1").or(new QFilter(IS_CURRENT_VERSION, "=", Boolean.TRUE)));
        }
        return queryIdSet(entityNumber, hisFilter);
    }

    private Set<Object> queryIdSet(String entityNumber, QFilter filter) {
        DynamicObjectCollection idDynCol = QueryServiceHelper.query(entityNumber, ID, new QFilter[]{filter});
        // Null ids are dropped and query order is kept, without duplicates.
        return idDynCol.stream().map(dyn -> dyn.get(ID)).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private DynamicObject[] loadDyns(String entityNumber, QFilter filter) {
        Set<Object> idSet = queryIdSet(entityNumber, filter);
        if (idSet.isEmpty()) {
            return new DynamicObject[0];
        }
        // Metadata is looked up by the given number because here the entities are the event
        // entities, not this object's entity.
        return BusinessDataServiceHelper.load(idSet.toArray(), MetadataUtils.getMainEntityType(entityNumber));
    }

    /**
     * 历史模型实体的事件数据：业务对象的业务事件、业务事件的版本事件、业务事件引用的事件
     */
    private List<HisEventBo> getHisEventData(String entityNumber, List<RowDataBo> entityRowDataBoList) {
        List<HisEventBo> entityHisEventBoList = new ArrayList<>(3);
        // Rows without a business-object id are skipped; with none left, or no event group
        // configured for the entity, the result is empty.
        Set<Long> boIdSet = entityRowDataBoList.stream().map(RowDataBo::getBoId).filter(boId -> !isEmptyId(boId))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        DynamicObject eventGroupDyn = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        if (boIdSet.isEmpty() || eventGroupDyn == null) {
            return entityHisEventBoList;
        }
        // The three event entity numbers come from the event group's entity references; any of
        // them may be null when unset.
        String eventEntityNumber = getEventEntityNumber(eventGroupDyn, "evententity");
        String bizEventEntityNumber = getEventEntityNumber(eventGroupDyn, "busevententity");
        String verEventEntityNumber = getEventEntityNumber(eventGroupDyn, "hisevententity");
        // The business-event entity is required because version events and events are both reached
        // through business-event rows.
        if (StringUtils.isEmpty(bizEventEntityNumber)) {
            return entityHisEventBoList;
        }
        DynamicObject[] bizEventDyns = loadDyns(bizEventEntityNumber, new QFilter(BO_ID, "in", boIdSet));
        if (bizEventDyns.length == 0) {
            return entityHisEventBoList;
        }
        // Entries are added in the order business events, version events, events, at most one of
        // each.
        entityHisEventBoList.add(new HisEventBo(HisEventEntityTypeEnum.BIZ_EVENT_TYPE.getType(), bizEventEntityNumber, toRowDataBoList(bizEventDyns)));
        Set<Long> bizEventIdSet = Arrays.stream(bizEventDyns).map(dyn -> dyn.getLong(ID)).collect(Collectors.toCollection(LinkedHashSet::new));
        // Event ids are read only from rows whose type has an "event" property, and zero values
        // are skipped as unset.
        Set<Long> eventIdSet = Arrays.stream(bizEventDyns).filter(dyn -> dyn.getDataEntityType().getProperties().containsKey("event"))
                .map(dyn -> dyn.getLong("event")).filter(eventId -> eventId != 0L).collect(Collectors.toCollection(LinkedHashSet::new));
        if (StringUtils.isNotEmpty(verEventEntityNumber)) {
            // Version events are matched on their "busievent" field against the business-event
            // ids.
            DynamicObject[] verEventDyns = loadDyns(verEventEntityNumber, new QFilter("busievent", "in", bizEventIdSet));
            if (verEventDyns.length > 0) {
                entityHisEventBoList.add(new HisEventBo(HisEventEntityTypeEnum.VER_EVENT_TYPE.getType(), verEventEntityNumber, toRowDataBoList(verEventDyns)));
            }
        }
        if (StringUtils.isNotEmpty(eventEntityNumber) && !eventIdSet.isEmpty()) {
            DynamicObject[] eventDyns = loadDyns(eventEntityNumber, new QFilter(ID, "in", eventIdSet));
            if (eventDyns.length > 0) {
                entityHisEventBoList.add(new HisEventBo(HisEventEntityTypeEnum.EVENT_TYPE.getType(), eventEntityNumber, toRowDataBoList(eventDyns)));
            }
        }
        return entityHisEventBoList;
    }

    private String getEventEntityNumber(DynamicObject eventGroupDyn, String eventEntityProName) {
        DynamicObject eventEntityDyn = eventGroupDyn.getDynamicObject(eventEntityProName);
        // A missing reference yields null, which the callers treat like an empty number.
        return eventEntityDyn == null ? null : eventEntityDyn.getString(NUMBER);
    }

    private List<RowDataBo> toRowDataBoList(DynamicObject[] dataDyns) {
        List<RowDataBo> dataRowDataBoList = new ArrayList<>(dataDyns.length);
        for (DynamicObject dataDyn : dataDyns) {
            dataRowDataBoList.add(dynamicObjectToBo(dataDyn));
        }
        return dataRowDataBoList;
    }

    /**
     * 管控表（主表名+USEREG、EXC、_U）中本实体数据的插入 ksql，每行管控数据一个 CtrlRelTableBo
     */
    private List<CtrlRelTableBo> getCtrlRelTableData(MainEntityType dataEntityType, List<RowDataBo> entityRowDataBoList) {
        List<CtrlRelTableBo> entityCtrlRelTableBoList = new ArrayList<>(10);
        // The main table name is the entity's alias; the control tables are named from it.
        String mainTableName = dataEntityType.getAlias();
        // 数据id以数值拼入条件，非数值id不读取管控数据
        List<Long> dataIdList = entityRowDataBoList.stream().map(RowDataBo::getPkId)
                .filter(pkId -> pkId != null && StringUtils.isNumeric(pkId.toString()))
                .map(pkId -> Long.parseLong(pkId.toString())).distinct().collect(Collectors.toList());
        // An entity without an alias or without numeric row ids yields no control data.
        if (StringUtils.isEmpty(mainTableName) || dataIdList.isEmpty()) {
            return entityCtrlRelTableBoList;
        }
        DBRoute dbRoute = DBRoute.of(dataEntityType.getDBRouteKey());
        for (TransferCtrExtEnum transferCtrExtEnum : TransferCtrExtEnum.values()) {
            // Each suffix gives one control table: alias t_demo becomes T_DEMO followed by the
            // suffix, and the same id batches are applied to each.
            String ctrlTableName = mainTableName.toUpperCase(Locale.ROOT) + transferCtrExtEnum.getExtSuffix();
            // Ids are split into batches of CTRL_TABLE_BATCH_SIZE to bound the IN list: 2500 ids
            // give batches of 1000, 1000 and 500, each with its own getTableKSql call.
            for (List<Long> batchDataIdList : Lists.partition(dataIdList, CTRL_TABLE_BATCH_SIZE)) {
                // The ids are numbers, so they are joined without quoting, e.g. ids 11 and 12 give
                // "<field> IN (11,12)".
                StringBuilder whereSb = new StringBuilder(transferCtrExtEnum.getExtFieldName())
                        .append(" IN (").append(Joiner.on(',').join(batchDataIdList)).append(')');
                String ctrlTableKsql = getTableKSql(ctrlTableName, dbRoute, whereSb);
                // The returned text is split on any run of CR/LF characters; each non-blank line,
                // trimmed, becomes one CtrlRelTableBo.
                for (String rowKsql : ctrlTableKsql.split("[\\r\\n]+")) {
                    if (StringUtils.isNotBlank(rowKsql)) {
                        entityCtrlRelTableBoList.add(new CtrlRelTableBo(rowKsql.trim()));
                    }
                }
            }
        }
        return entityCtrlRelTableBoList;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    public Boolean getNeedAllHis() {
        return needAllHis;
    }

    public void setNeedAllHis(Boolean needAllHis) {
        // Null is stored as false; the same normalisation applies to the other two flags.
        this.needAllHis = needAllHis != null && needAllHis;
    }

    public Boolean getHisMod() {
        return hisMod;
    }

    public void setHisMod(Boolean hisMod) {
        this.hisMod = hisMod != null && hisMod;
    }

    public Boolean getControlMod() {
        return controlMod;
    }

    public void setControlMod(Boolean controlMod) {
        this.controlMod = controlMod != null && controlMod;
    }

    public List<RowDataBo> getRowDataBoList() {
        return rowDataBoList;
    }

    public void setRowDataBoList(List<RowDataBo> rowDataBoList) {
        // A null list is replaced by an empty one so generateEntityData can always append; the
        // other list and map setters do the same.
        this.rowDataBoList = rowDataBoList == null ? new ArrayList<>(10) : rowDataBoList;
    }

    public List<HisEventBo> getHisEventBoList() {
        return hisEventBoList;
    }

    public void setHisEventBoList(List<HisEventBo> hisEventBoList) {
        this.hisEventBoList = hisEventBoList == null ? new ArrayList<>(10) : hisEventBoList;
    }

    public List<CtrlRelTableBo> getCtrlRelTableBoList() {
        return ctrlRelTableBoList;
    }

    public void setCtrlRelTableBoList(List<CtrlRelTableBo> ctrlRelTableBoList) {
        this.ctrlRelTableBoList = ctrlRelTableBoList == null ? new ArrayList<>(10) : ctrlRelTableBoList;
    }

    public Map<String, String> getRelF7ProVsF7EntityNumMap() {
        return relF7ProVsF7EntityNumMap;
    }

    public void setRelF7ProVsF7EntityNumMap(Map<String, String> relF7ProVsF7EntityNumMap) {
        this.relF7ProVsF7EntityNumMap = relF7ProVsF7EntityNumMap == null ? new HashMap<>(16) : relF7ProVsF7EntityNumMap;
    }
}
