/*
 * Builds insert scripts for control tables, walks base-data trees by long number, and calls the
 * remote imsc ricc services to delete config trees and save preset pack schemes. It also counts
 * config items and deletes already-synchronised ones through entity services. The two service
 * fields are resolved when the instance is constructed. The relation black list is loaded on first
 * request and then cached in a field. Remote calls return a JSONObject whose success and msg keys
 * callers read; exceptions from those calls are caught and turned into msg entries rather than
 * rethrown. Group-delete reporting merges the local operation result with the remote failure map
 * into one modal result form.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.utils.DbTypeConverter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Config item domain operations: building SQL for control entity tables,
 * querying child and extended/preset config counts, presetting pack schemes,
 * and removing synchronised config items and trees.
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    /**
     * Entity service that queryExtendConfigNumber and queryPresetConfigNumber count against.
     */
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
    /**
     * Supplies the black list that getEntityBlackList caches.
     */
    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService = ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);
    /**
     * Null until getEntityBlackList first runs; afterwards it holds whatever set the base config
     * service returned, and nothing here refreshes it.
     */
    private Set<String> entityBlackList;

    /**
     * Produces the insert script for every row of tableName whose filterField is in
     * filterIdValList, selecting all physical columns of the table on the given route. An empty id
     * list short-circuits to an empty map, so no unfiltered script is generated. Ids are joined
     * with commas as they are, e.g. [3, 7] gives the condition filterField in (3,7), so they must
     * be numeric or already quoted.
     */
    public Map<String, Object> getControlEntityTableKsql(DBRoute dbRoute, PreInsDataScriptBuilder preInsDataScriptBuilder, String tableName, String filterField, List<Object> filterIdValList) {
        if (ObjectUtils.isEmpty(filterIdValList)) {
            return new HashMap<>(16);
        }
        // Column order as reported by the database is used verbatim as the column list of the
        // generated statements.
        List<String> columnNames = DB.getColumnNames(dbRoute, tableName);
        return preInsDataScriptBuilder.genInsertSQLScript(dbRoute, tableName, String.join(",", columnNames), filterField + " in (" + Joiner.on(',').join(filterIdValList) + ") ", null, null);
    }

    /**
     * For each row, finds the field named by ventIdField and converts its value with idToLong.
     * When that id is in bussEventIdSet, builds a fresh dynamic object from the row, appends it to
     * eventDynList and appends its id to versionEventIdList, so both output lists stay in the same
     * order.
     */
    private void assemblyVerAndEventData(CommonServiceImpl eventServiceHelper, List<RowDataBo> allEventBoList, List<DynamicObject> eventDynList, Set<Long> bussEventIdSet, List<Long> versionEventIdList, String ventIdField) {
        if (!ObjectUtils.isEmpty(allEventBoList)) {
            for (RowDataBo rowDataBo : allEventBoList) {
                List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                // get() throws NoSuchElementException when a row lacks the event id field, so
                // every row must carry it.
                FieldBo eventFieldBo = fieldBoList.stream().filter(fieldBo -> ventIdField.equals(fieldBo.getFieldName())).findAny().get();
                Object relF7IdVal = eventFieldBo.getFieldValue();
                if (bussEventIdSet.contains(idToLong(relF7IdVal))) {
                    EntityBo entityBo = new EntityBo();
                    // Each matching row gets a new empty object from eventServiceHelper, so the
                    // helper decides the entity type of the results.
                    DynamicObject verEventDyn = eventServiceHelper.generateEmptyDynamicObject();
                    entityBo.boToDynamicObject(verEventDyn, rowDataBo);
                    eventDynList.add(verEventDyn);
                    // The id is read after boToDynamicObject, so it is whatever id the row data
                    // put on the object.
                    versionEventIdList.add(verEventDyn.getLong("id"));
                }
            }
        }
    }

    /**
     * Hands the entity number and bo ids to HisDeleteService, which deletes the event data of
     * those business objects in the history model.
     */
    private void delHisModData(String entityNumber, List<Long> boIdList) {
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(entityNumber);
        hisBaseBo.setBoIdList(boIdList);
        HisDeleteService.getInstance().deleteBoEventData(hisBaseBo);
    }

    /**
     * Normalises an id of mixed runtime type to Long. Null maps to 0 and Integer widens. String is
     * parsed, so non-numeric text throws NumberFormatException. Any other type is cast, so a type
     * other than Long throws ClassCastException.
     */
    private Long idToLong(Object obj) {
        if (obj == null) {
            // A null id becomes 0, which matches bussEventIdSet only if that set holds 0.
            return 0L;
        }
        if (obj instanceof Integer) {
            return ((Integer)obj).longValue();
        } else if (obj instanceof String) {
            return Long.parseLong(obj.toString());
        } else {
            return (Long)obj;
        }
    }
    
    /**
     * Returns the given base-data records plus all their descendants in the long-number tree,
     * ordered by longnumber descending; entities without a longnumber property return null. The
     * selected ids are loaded first to collect their long numbers. A second query then matches the
     * original ids, or any longnumber that starts with a collected long number followed by the
     * tree delimiter. Example: with delimiter '.' and a selected record whose long number is
     * 01.02, the filter adds longnumber like 01.02.%, which picks up 01.02.03 but not 01.020.
     */
    @Override
    public DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        if (entityType.getProperty("longnumber") == null) {
            return null;
        }
        String entityName = entityType.getName();
        String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        String orderBy = "longnumber desc";
        // Ids are converted in place to the primary key's database type so the in filters compare
        // matching types; the caller's array is modified.
        int dbType = entityType.getPrimaryKey().getDbType();
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
        }
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
        List<String> list = new ArrayList<>(10);
        for (DynamicObject dynamicObject : collection) {
            // Records with a null or blank long number contribute no descendant prefix.
            if (dynamicObject.getString("longnumber") != null && !"".equals(dynamicObject.getString("longnumber").trim())) {
                list.add(dynamicObject.getString("longnumber"));
            }
        }
        selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        // The delimiter comes from the first parent base-data property declared directly on the
        // main entity type; without such a property it stays '.'.
        ParentBasedataProp parentProp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        Iterator propIterator = props.iterator();
        while (propIterator.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty)propIterator.next();
            if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp) {
                parentProp = (ParentBasedataProp)prop;
                break;
            }
        }
        String longNumberDLM = ".";
        if (parentProp != null) {
            longNumberDLM = parentProp.getLongNumberDLM();
        }
        QFilter baseQfilter = new QFilter("id", "in", ids);
        // With more than 1000 selected ids, only the directly selected records are returned and
        // descendants are not searched.
        if (ids.length > 1000) {
            return collection;
        }
        for (int i = 0; i < list.size(); ++i) {
            baseQfilter.or(new QFilter("longnumber", "like", list.get(i) + longNumberDLM + "%"));
        }
        // When no selected record had a long number, the first query result is reused instead of
        // running the same id filter again.
        return list.isEmpty() ? collection : orm.query(entityName, selectFields, new QFilter[] { baseQfilter }, orderBy);
    }

    /**
     * Calls the delConfigTrees service of the imsc ricc app with the id list and returns its JSON
     * reply. On an exception, the error is logged and its message is put under msg instead of
     * being rethrown. An early return on success and the fall-through both hand back the same
     * object.
     */
    @Override
    public JSONObject delSysConfigTrees(List<Long> idList) {
        JSONObject result = new JSONObject();
        try {
            LOG.info("delSysConfigTrees,idList={}", idList);
            result = (JSONObject)HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService", "delConfigTrees", new Object[] { idList });
            LOG.info("delSysConfigTrees,result={}", SerializationUtils.toJsonString(result));
            if (HRStringUtils.equals(result.getString("success"), "true")) {
                return result;
            }
        }
        catch (Exception e) {
            LOG.error("delSysConfigTrees error:", e);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * Builds the modal bos_operationresult form that reports a group delete. Failures come from
     * two sources: validation errors of the local operation, keyed by primary key, and remote sync
     * failures keyed by id, each a map with errorCode and errorMsg. Remote failures whose
     * errorCode is notExistRecords are treated as not failed. The title reports total, success and
     * fail counts, where fail is the total minus the number of successful pk ids.
     */
    @Override
    public FormShowParameter getDelConfGroupFormShowParameter(final Map<Long, Object> delDataMap, final OperationResult curOperationResult, final String operateName, final Map<Long, Object> syncDelSysGroupFailMap) {
        final List<Object> successPkIds = curOperationResult.getSuccessPkIds();
        int totalBillCount = curOperationResult.getBillCount();
        final Map<Long, OperateErrorInfo> curResultFailMap = new HashMap<>(16);
        // Validation errors are indexed by pk so each deleted id can be looked up directly; a
        // later error for the same pk replaces an earlier one.
        if (curOperationResult.getValidateResult() != null && curOperationResult.getValidateResult().getValidateErrors() != null) {
            for (final ValidateResult res : curOperationResult.getValidateResult().getValidateErrors()) {
                final List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
                if (CollectionUtils.isNotEmpty(errorInfos)) {
                    for (final OperateErrorInfo info : errorInfos) {
                        curResultFailMap.put(Long.parseLong(info.getPkValue().toString()), info);
                    }
                }
            }
        }
        // Each remote failure other than notExistRecords adds one to the bill count. Example: 5
        // bills and remote failures {A: notExistRecords, B: another code} give a total of 6.
        for (final Map.Entry<Long, Object> sysGroupFailEntry : syncDelSysGroupFailMap.entrySet()) {
            final Map<String, String> errMsgInfoMap = (Map<String, String>)sysGroupFailEntry.getValue();
            final String errorCode = errMsgInfoMap.get("errorCode");
            if ("notExistRecords".equals(errorCode)) {
                continue;
            }
            ++totalBillCount;
        }
        final StringBuilder failMsgSb = new StringBuilder();
        // Adds at most one message for each id in delDataMap. The remote errorMsg is used when
        // only the remote side failed; otherwise the local validation message is used. Ids with
        // neither failure are skipped, and a local failure takes precedence when both exist.
        for (final Map.Entry<Long, Object> dataEntry : delDataMap.entrySet()) {
            final Long pkId = dataEntry.getKey();
            final Object sysDelSysGroupObj = syncDelSysGroupFailMap.get(pkId);
            final OperateErrorInfo curOperateErrorInfo = curResultFailMap.get(pkId);
            if (sysDelSysGroupObj != null && curOperateErrorInfo == null) {
                final Map<String, String> sysSyncFailMsgMap = (Map<String, String>)sysDelSysGroupObj;
                final String errorCode = sysSyncFailMsgMap.get("errorCode");
                if ("notExistRecords".equals(errorCode)) {
                    continue;
                }
                final String sysSyncErrorMsg = sysSyncFailMsgMap.get("errorMsg");
                // Messages are separated by CRLF, and the builder itself, not a String, is passed
                // as the errorMsg parameter.
                failMsgSb.append(sysSyncErrorMsg).append("\r\n");
            }
            else {
                if (curOperateErrorInfo == null) {
                    continue;
                }
                final String curOpErrMsg = curOperateErrorInfo.getMessage();
                failMsgSb.append(curOpErrMsg).append("\r\n");
            }
        }
        final FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("errorMsg", failMsgSb);
        final int successCount = successPkIds.size();
        // Example: a totalBillCount of 6 with 4 success pk ids gives validError 2 and selects the
        // four-placeholder title. When nothing failed, the shorter title without a fail count is
        // used.
        final int validError = totalBillCount - successCount;
        String title;
        if (validError > 0) {
            // Arguments fill %1$s to %4$s in this order: total, the operate name (or empty when it
            // is blank), success count and fail count.
            title = String.format(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5171%1$s\u6761\u5206\u7ec4\uff0c%2$s\u6210\u529f%3$s\u6761\uff0c\u5931\u8d25%4$s\u6761\u3002", "ConfigItemDomainServiceImpl_4", "hdtc-hrcc-business", new Object[0]), totalBillCount, (StringUtils.isBlank(operateName) ? "" : operateName), successCount, validError);
        }
        else {
            title = String.format(ResManager.loadKDString("\u5171%1$s\u6761\u5206\u7ec4\uff0c%2$s\u6210\u529f%3$s\u6761", "ConfigItemDomainServiceImpl_5", "hdtc-hrcc-business", new Object[0]), totalBillCount, (StringUtils.isBlank(operateName) ? "" : operateName), successCount);
        }
        parameters.setCustomParam("title", title);
        return parameters;
    }

    /**
     * Counts enabled config items with issyspreset '0' whose group is also enabled, by loading id
     * and number and taking the array length.
     */
    @Override
    public int queryExtendConfigNumber() {
        final QFilter enableFilter = new QFilter("enable", "=", "1");
        final QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
        final QFilter sysPresetsFilter = new QFilter("issyspreset", "=", '0');
        final DynamicObject[] configItemDynArr = this.configItemEntityService.query("id,number", new QFilter[] { enableFilter, sysPresetsFilter, groupEnableFilter });
        return configItemDynArr.length;
    }

    /**
     * Same count as queryExtendConfigNumber, but for items with issyspreset '1'.
     */
    @Override
    public int queryPresetConfigNumber() {
        final QFilter enableFilter = new QFilter("enable", "=", "1");
        final QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
        final QFilter sysPresetsFilter = new QFilter("issyspreset", "=", '1');
        final DynamicObject[] configItemDynArr = this.configItemEntityService.query("id,number", new QFilter[] { enableFilter, sysPresetsFilter, groupEnableFilter });
        return configItemDynArr.length;
    }

    /**
     * Converts each preset param into a scheme map marked enabled and preset, with one entry map
     * per scheme entry, and sends the whole list to the savePackScheme service of imsc ricc in a
     * single call. An empty input returns an empty JSON object without calling the service. On an
     * exception, the reply has success set to false and msg holding the exception message.
     */
    @Override
    public JSONObject presetRiccConfItemPackScheme(List<PackSchemePresetParamBo> packSchemePresetParamBoList) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(packSchemePresetParamBoList)) {
            return result;
        }
        List<Map<String, Object>> presetMapList = new ArrayList<>(10);
        for (PackSchemePresetParamBo packSchemePresetParamBo : packSchemePresetParamBoList) {
            Map<String, Object> schemeMap = new HashMap<>(16);
            schemeMap.put("id", packSchemePresetParamBo.getSchemeId());
            schemeMap.put("name", packSchemePresetParamBo.getSchemeName());
            schemeMap.put("number", packSchemePresetParamBo.getSchemeNumber());
            schemeMap.put("enable", "1");
            schemeMap.put("ispreset", true);
            schemeMap.put("remarks", packSchemePresetParamBo.getRemarks());
            List<Map<String, Object>> entryList = new ArrayList<>(10);
            List<PackSchemeEntryParamBo> schemeEntryParamBoList = packSchemePresetParamBo.getSchemeEntryParamBoList();
            for (PackSchemeEntryParamBo packSchemeEntryParamBo : schemeEntryParamBoList) {
                Map<String, Object> entryMap = new HashMap<>(16);
                entryMap.put("entryid", packSchemeEntryParamBo.getSchemeEntryId());
                // Every entry is top level: parententryid is always 0 and dataselection is always
                // A.
                entryMap.put("parententryid", 0L);
                entryMap.put("itemid", packSchemeEntryParamBo.getSchemeItemId());
                entryMap.put("dataselection", "A");
                FilterCondition filterCondition = new FilterCondition();
                filterCondition.setForList(false);
                List<FilterValue> value = new ArrayList<>(10);
                // The single filter row compares the entry's field with the fixed value 0 using
                // the entry's compare type, wrapped in parentheses and joined with AND.
                FilterValue sysPreValue = new FilterValue();
                sysPreValue.setValue("0");
                value.add(sysPreValue);
                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("(", packSchemeEntryParamBo.getCompareType(), packSchemeEntryParamBo.getFieldName(), ")", LogicOperate.AND.name(), value);
                filterCondition.addFilterRow(simpleFilterRow);
                CRCondition crCondition = new CRCondition();
                String entityNumber = packSchemeEntryParamBo.getItemNumber();
                DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entityNumber).getProperties();
                IDataEntityProperty isSysPresetProType = (IDataEntityProperty) properties.get("issyspreset");
                // The export filter is attached only when the entry's entity has an issyspreset
                // property mapped to a column (non-empty alias); otherwise the entry map has no
                // exportfilters key.
                if (Objects.nonNull(isSysPresetProType) && HRStringUtils.isNotEmpty(isSysPresetProType.getAlias())) {
                    crCondition.setFilterCondition(filterCondition);
                    crCondition.setExprTran(packSchemeEntryParamBo.getExprTran());
                    // The condition is sent as a JSON string, with the entry's expression text set
                    // alongside the filter.
                    entryMap.put("exportfilters", SerializationUtils.toJsonString(crCondition));
                }
                entryList.add(entryMap);
            }
            schemeMap.put("packschemeentry", entryList);
            presetMapList.add(schemeMap);
        }
        try {
            result = (JSONObject)HRMServiceHelper.invokeBizService("imsc", "ricc", "packSchemeService", "savePackScheme", new Object[] { presetMapList });
        }
        catch (Exception exception) {
            ConfigItemDomainServiceImpl.LOG.error("sync ricc error(getPackSchemePresetMap):", (Throwable)exception);
            // A NullPointerException may carry a null message, so the fixed unknown-error text is
            // used instead.
            if (exception instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            }
            else {
                result.put("msg", exception.getMessage());
            }
            result.put("success", "false");
        }
        return result;
    }

    /**
     * Loads the black list from the base config service on the first call and returns the cached
     * set afterwards. If the service returned null, it is asked again on the next call.
     */
    public Set<String> getEntityBlackList() {
        if (this.entityBlackList == null) {
            this.entityBlackList = this.ihrccBaseConfigEntityService.getRelBaseEntityBlackList();
        }
        return this.entityBlackList;
    }

    @Override
    @Deprecated
    public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
        // Delegates unchanged to a fresh EntityBo, so the result does not depend on any state of
        // this service.
        return new EntityBo().getKeyFieldFilterValueMap(entityRowBoList, keyFieldSet);
    }

    /**
     * Finds system-preset hrcc_configitems rows whose confignumber or number is in the given list,
     * then deletes the same ids through the ricc_configitems entity service. An empty list returns
     * early, and a null list throws NullPointerException at size().
     */
    @Override
    public void itemExistCheckAndProcess(List<String> numbers) {
        LOG.info("配置项同步：检查是否已从旧应用同步过");
        if (numbers.size() == 0) {
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("hrcc_configitems");
        // Matches either number column, then restricts the match to system-preset items.
        QFilter filter = new QFilter("confignumber", "in", numbers).or(new QFilter("number", "in", numbers));
        filter.and("issyspreset", "=", Boolean.TRUE);
        DynamicObject[] existItems = entityService.query("id", new QFilter[] {filter});
        // No matching item means nothing has been synchronised before, so nothing is deleted.
        if (HDTCArrayUtils.isEmpty(existItems)) {
            return;
        }
        Long[] ids = new Long[existItems.length];
        // The AtomicInteger serves as a mutable index inside the lambda and fills ids in query
        // order.
        AtomicInteger ind = new AtomicInteger(0);
        Arrays.stream(existItems).forEach(item->{
            ids[ind.getAndIncrement()] = item.getLong("id");
        });
        LOG.info("同步配置项，通过编码在hrdt_configitems查到的id集合：{}", Arrays.toString(ids));
        entityService = CommonEntityServiceFactory.getEntityService("ricc_configitems");
        entityService.delete(ids);
    }

    /**
     * Looks up hrcc_configtree rows by number and passes their ids to delete on the
     * ricc_configitems entity service. An empty number list, or no matching tree, returns without
     * deleting anything.
     */
    @Override
    public void itemTreeExistCheckAndProcess(List<String> numbers) {
        if (numbers.size() == 0) {
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("hrcc_configtree");
        DynamicObject[] existItemTrees = entityService.query("id", new QFilter[] {new QFilter("number", "in", numbers)});
        if (HDTCArrayUtils.isEmpty(existItemTrees)) {
            return;
        }
        Long[] ids = new Long[existItemTrees.length];
        // Same index-filling pattern as in itemExistCheckAndProcess; ids keep the order of the
        // query result.
        AtomicInteger ind = new AtomicInteger(0);
        Arrays.stream(existItemTrees).forEach(tree->{
            ids[ind.getAndIncrement()] = tree.getLong("id");
        });
        LOG.info("同步配置项分组，通过编码在hrdt_configtree查到的id集合：{}", Arrays.toString(ids));
        entityService = CommonEntityServiceFactory.getEntityService("ricc_configitems");
        entityService.delete(ids);
    }

}
