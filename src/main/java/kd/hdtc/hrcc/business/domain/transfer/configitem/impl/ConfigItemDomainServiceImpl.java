package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.utils.DbTypeConverter;
import kd.hdtc.hrcc.business.application.transfer.IConfigItemApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.HisEventEntityTypeEnum;
import kd.hdtc.hrcc.business.common.enums.TransferCtrExtEnum;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemHisBakSqlBean;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBean;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.RowDataValidCueBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    private static final String SELECT_CONFIG_TREE_FIELD = "id,name,number,parent,issyspreset,enable,orderfield";

    private static final String SELECT_REL_ENTITY_FIELD = "id,parent,sourceentity,sourcefieldnumber,relentity,relfieldnumber,relcomparator";

    private static final String SELECT_CONFIG_ITEM_FIELD = "id,name,number,confignumber,group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield";

    private static final String PREFIX_C = "c_";

    private static final String ISPRESET = "ispreset";

    private static final String ORDER = "order";

    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);

    private final IConfigGroupEntityService configTreeEntityService = ServiceFactory.getService(IConfigGroupEntityService.class);

    private final IConfigItemRelEntityService relEntityConfService = ServiceFactory.getService(IConfigItemRelEntityService.class);

    private final IBosEntityObjectEntityService bosEntityObjectEntityService = ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService = ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);

    private final IConfigItemApplicationService configItemApplicationService = ServiceFactory.getService(IConfigItemApplicationService.class);

    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    private Map<String, String> confItemKeyFieldMap;

    private Set<String> entityBlackList;

    private final int batchSize = 200;

    private final String SPLIT_EQUAL_EMPTY = "= ";

    private static final String SUCCESS_COUNT = "successCount";

    private static final String FAILED_COUNT = "failedCount";

    private static final String IS_SYSTEM = "issystem";

    private final List<String> allConfItemEntityNumList = new ArrayList<>(10);

    @Override
    public void batchDelConfigItem(Set<Long> idSet) {
        TXHandle txHandle = TX.requiresNew();
        try {
            relEntityConfService.deleteByFilter(new QFilter("configitem", "in", idSet).toArray());
            configItemEntityService.deleteByFilter(new QFilter("id", "in", idSet).toArray());
        } catch (Exception e) {
            LOG.error("hrdt delConfigItems error:", e);
            txHandle.markRollback();
            throw new KDBizException(BizModeMsgEnum.DEL_CONFIG_ITEM_FAIL_TIP.get());
        } finally {
            txHandle.close();
        }
    }

    @Override
    public JSONObject batchDelRiccConfigItem(Set<Long> idSet) {
        TXHandle required = TX.requiresNew();
        JSONObject result;
        try {
            result = (JSONObject) HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService", "delConfigItems", new Object[]{new ArrayList<>(idSet)});
        } catch (Exception e) {
            LOG.error("sync ricc error(delConfigItems):", e);
            required.markRollback();
            throw new KDBizException(BizModeMsgEnum.DEL_RICC_CONFIG_ITEM_FAIL_TIP.get());
        } finally {
            required.close();
        }
        return result;
    }

    @Override
    public DynamicObject[] getSysPresetConfigItemInfo(Set<Long> idSet) {
        DynamicObject[] idArr = configItemEntityService.query("id", new QFilter("id", "in", idSet).and("issyspreset", "=", "1").toArray());

        if (ObjectUtils.isEmpty(idArr)) {
            return new DynamicObject[0];
        }

        return idArr;
    }

    @Override
    public JSONObject syncConfigTree(Long pkId, boolean isSyncSysPreset) {
        QFilter filter = new QFilter("issyspreset", "=", isSyncSysPreset);
        if (pkId != null && pkId != 0) {
            filter.and(new QFilter("id", "=", pkId));
        }

        DynamicObject[] configTreeArr = configTreeEntityService.query(SELECT_CONFIG_TREE_FIELD, new QFilter[]{filter}, "level");

        List<Map<String, Object>> configTreeList = Lists.newArrayListWithCapacity(configTreeArr.length);

        Arrays.stream(configTreeArr).forEach(config -> {
            Map<String, Object> paramMap = Maps.newHashMap();
            DynamicObject parent = config.getDynamicObject("parent");
            String enable = config.getString("enable");
            boolean isSysPreset = config.getBoolean("issyspreset");

            paramMap.put("id", config.getLong("id"));
            paramMap.put("number", isSysPreset ? config.getString("number") : handlePrefixC(config.getString("number")));
            paramMap.put("name", JSONObject.toJSONString(config.getLocaleString("name")));
            paramMap.put("parent.id", parent == null ? 0L : parent.getLong("id"));
            paramMap.put(ISPRESET, isSysPreset);
            paramMap.put("enable", HRStringUtils.equals(enable, "1") ? enable : "0");
            paramMap.put("orderfield", config.getString("orderfield"));
            configTreeList.add(paramMap);
        });

        JSONObject result = new JSONObject();

        if (CollectionUtils.isEmpty(configTreeList)) {
            return result;
        }

        result = syncRiccConfTree(configTreeList, result);
        return result;
    }

    @Override
    public JSONObject syncPresetConfigTree(List<PresetConfTreeParamBo> presetConfTreeParamBoList) {
        JSONObject result = new JSONObject();

        if (CollectionUtils.isEmpty(presetConfTreeParamBoList)) {
            return result;
        }

        List<Map<String, Object>> configTreeList = new ArrayList<>(10);

        for (PresetConfTreeParamBo presetConfTreeParamBo : presetConfTreeParamBoList) {
            Map<String, Object> treeMap = Maps.newHashMap();
            treeMap.put("id", presetConfTreeParamBo.getPkId());
            treeMap.put("number", presetConfTreeParamBo.getNumber());
            treeMap.put("name", presetConfTreeParamBo.getName());
            treeMap.put("parent.id", presetConfTreeParamBo.getParentId());
            treeMap.put(ISPRESET, Boolean.TRUE);
            treeMap.put("enable", "1");
            treeMap.put("orderfield", presetConfTreeParamBo.getOrderFieldVal());
            configTreeList.add(treeMap);
        }

        if (CollectionUtils.isEmpty(configTreeList)) {
            return result;
        }

        return syncRiccConfTree(configTreeList, result);
    }

    private JSONObject syncRiccConfTree(List<Map<String, Object>> configTreeList, JSONObject result) {
        TXHandle txHandle = TX.requiresNew();
        try {
            result = (JSONObject) HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService", "saveConfigTree", new Object[]{configTreeList});
        } catch (Exception e) {
            LOG.error("sync ricc error(syncConfigTree):", e);
            if (e instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            } else {
                result.put("msg", e.getMessage());
            }
            txHandle.markRollback();
            return result;
        } finally {
            txHandle.close();
        }
        return result;
    }

    @Override
    public JSONObject syncConfigItem(List<Long> pkIdList, boolean isSyncSysPreset) {
        QFilter filter = new QFilter("issyspreset", "=", isSyncSysPreset);
        if (CollectionUtils.isNotEmpty(pkIdList)) {
            filter.and(new QFilter("id", "in", pkIdList));
        }

        DynamicObject[] configItemArr = configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD, new QFilter[]{filter});

        Set<String> numberSet = Arrays.stream(configItemArr).map(config -> config.getString("number"))
                .collect(Collectors.toSet());

        Map<String, Set<Long>> relConfItemIdMap = getAllConfItemIdList(numberSet);

        List<Map<String, Object>> configItemList = Lists.newArrayListWithCapacity(configItemArr.length);

        for (DynamicObject config : configItemArr) {
            Map<String, Object> paramMap = Maps.newHashMap();
            DynamicObject bizEntity = config.getDynamicObject("bizentity");
            if (bizEntity == null) {
                continue;
            }

            DynamicObject group = config.getDynamicObject("group");
            if (group == null) {
                continue;
            }

            String enable = config.getString("enable");
            boolean isSysPreset = config.getBoolean("issyspreset");

            paramMap.put("id", config.getLong("id"));
            paramMap.put("name", config.getString("name"));

            String confNumber = isSysPreset ? config.getString("number") : config.getString("confignumber");
            paramMap.put("number", HRStringUtils.isBlank(confNumber) ? handlePrefixC(config.getString("number")) : confNumber);

            paramMap.put("page.number", bizEntity.getString("number"));
            paramMap.put("group.id", group.getLong("id"));
            paramMap.put("group.number", group.getString("number"));
            paramMap.put("configtype", "A");
            paramMap.put(ISPRESET, isSysPreset);
            paramMap.put("enable", HRStringUtils.equals(enable, "1") ? enable : "0");
            paramMap.put("supportaddtopacket", true);
            paramMap.put("importtype", "microService");
            paramMap.put("microParam", structMicroParam());
            paramMap.put("canexportall", true);

            Set<Long> relConfigItemSet = relConfItemIdMap.get(config.getString("number"));
            List<Map<String, String>> relyItemEntry = new ArrayList<>(10);
            for (Long rel : relConfigItemSet) {
                Map<String, String> relMap = new HashMap<>(16);
                relMap.put("relyitem.id", String.valueOf(rel));
                relyItemEntry.add(relMap);
            }
            paramMap.put("relyitementry", relyItemEntry);

            paramMap.put("orderfield", config.getString("orderfield"));
            configItemList.add(paramMap);
        }

        JSONObject result = new JSONObject();

        if (CollectionUtils.isEmpty(configItemList)) {
            return result;
        }

        result = syncRiccConfItem(configItemList, result);
        return result;
    }

    @Override
    public JSONObject syncPresetConfigItem(List<PresetConfItemParamBo> presetConfItemParamBoList) {
        JSONObject result = new JSONObject();

        if (CollectionUtils.isEmpty(presetConfItemParamBoList)) {
            return result;
        }

        List<Map<String, Object>> configItemList = getPresetConfItemMap(presetConfItemParamBoList);

        if (CollectionUtils.isEmpty(configItemList)) {
            return result;
        }

        result = syncRiccConfItem(configItemList, result);
        return result;
    }

    private List<Map<String, Object>> getPresetConfItemMap(List<PresetConfItemParamBo> presetConfItemParamBoList) {
        List<Map<String, Object>> configItemList = new ArrayList<>(10);

        for (PresetConfItemParamBo presetConfItemParamBo : presetConfItemParamBoList) {
            Map<String, Object> presetDataMap = new HashMap<>(16);
            presetDataMap.put("id", presetConfItemParamBo.getPkId());
            presetDataMap.put("name", presetConfItemParamBo.getName());
            presetDataMap.put("number", presetConfItemParamBo.getNumber());

            presetDataMap.put("page.number", presetConfItemParamBo.getNumber());
            presetDataMap.put("group.id", presetConfItemParamBo.getGroupId());
            presetDataMap.put("group.number", presetConfItemParamBo.getGroupNumber());
            presetDataMap.put("configtype", "A");
            presetDataMap.put(ISPRESET, Boolean.TRUE);
            presetDataMap.put("enable", "1");
            presetDataMap.put("supportaddtopacket", true);
            presetDataMap.put("importtype", "json");
            presetDataMap.put("canexportall", true);
            presetDataMap.put("keyfields", presetConfItemParamBo.getKeyFields());
            presetDataMap.put("orderfield", presetConfItemParamBo.getOrderField());
            configItemList.add(presetDataMap);
        }
        return configItemList;
    }

    private JSONObject syncRiccConfItem(List<Map<String, Object>> configItemList, JSONObject result) {
        TXHandle required = TX.requiresNew();
        try {
            result = (JSONObject) HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService", "saveConfigItem", new Object[]{configItemList});
        } catch (Exception exception) {
            required.markRollback();
            LOG.error("sync ricc error(syncConfigItem):", exception);
            if (exception instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            } else {
                result.put("msg", exception.getMessage());
            }
            throw new HDTCBizException(ThrowableUtils.toString(exception));
        } finally {
            required.close();
        }
        return result;
    }

    private String handlePrefixC(String number) {
        if (number.startsWith(PREFIX_C)) {
            return number;
        }
        return PREFIX_C + number;
    }

    private Map<String, Object> structMicroParam() {
        Map<String, Object> microParam = new HashMap<>(16);
        microParam.put("cloud", "hdtc");
        microParam.put("appid", "hrcc");
        microParam.put("servicename", "IConfigItemService");
        microParam.put("filetransfertype", "tempFile");
        microParam.put("batchcount", 1000);
        microParam.put("param", new ArrayList<>());
        return microParam;
    }

    @Override
    public void loadRelEntityEntry(DynamicObjectCollection treeEntry, long id) {
        DynamicObject[] relEntityArr = relEntityConfService.query(SELECT_REL_ENTITY_FIELD, new QFilter("configitem", "=", id).toArray(), ORDER);

        treeEntry.clear();
        Arrays.stream(relEntityArr).forEach(rel -> {
            DynamicObject dyc = new DynamicObject(treeEntry.getDynamicObjectType());
            dyc.set("id", rel.getLong("id"));
            DynamicObject parent = rel.getDynamicObject("parent");
            if (parent == null) {
                dyc.set("pid", 0L);
            } else {
                dyc.set("pid", rel.getDynamicObject("parent").getLong("id"));
            }
            dyc.set("sourceentity", rel.getDynamicObject("sourceentity"));
            dyc.set("sourcerelfield", rel.getString("sourcefieldnumber"));
            dyc.set("targetentity", rel.getDynamicObject("relentity"));
            dyc.set("targetrelfield", rel.getString("relfieldnumber"));
            dyc.set("logicalrel", rel.getString("relcomparator"));
            treeEntry.add(dyc);
        });
    }

    @Override
    public DynamicObject[] getEnableConfigItemByNumbers(Set<String> numberSet) {
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        DynamicObject[] resultArr = configItemEntityService.query("number", numberFilter.and(new QFilter("enable", "=", "1")).toArray());

        if (ObjectUtils.isEmpty(resultArr)) {
            return new DynamicObject[0];
        }

        return resultArr;
    }

    @Override
    public Set<String> getConfigItemNumber() {
        DynamicObject[] result = configItemEntityService.query("number", new QFilter("enable", "=", "1").toArray());
        return Arrays.stream(result).map(dyc -> dyc.getString("number")).collect(Collectors.toSet());
    }

    @Override
    public DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> configItemNumberSet) {
        DynamicObject[] result = configItemEntityService.query("id,confignumber", new QFilter("confignumber", "in", configItemNumberSet).toArray());

        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }

        return result;
    }

    @Override
    public List<Long> batchSaveConfigItem(DynamicObject dataEntity) {
        List<Long> retPkIdList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

        DynamicObject groupDyn = dataEntity.getDynamicObject("group");
        String relEntityInfo = dataEntity.getString("relentityinfo");
        List<DynamicObject> confItemList = new ArrayList<>(entryEntity.size());
        Map<Long, DynamicObject> relEntityConfMap = Maps.newHashMap();
        Queue<Long> idQueue = new LinkedList<>();
        long[] ids = ID.genLongIds(entryEntity.size() * 2);
        Arrays.stream(ids).forEach(id -> idQueue.offer(id));
        long currUserId = RequestContext.get().getCurrUserId();

        int maxOrderNum = queryMaxConfigItemOrderField(dataEntity);

        for (DynamicObject dyn : entryEntity) {
            DynamicObject newDyn = configItemEntityService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, newDyn);

            newDyn.set("id", idQueue.poll());
            newDyn.set("group", groupDyn);
            newDyn.set("enable", "1");
            DynamicObject bizEntity = dyn.getDynamicObject("bizentity");
            String entityNumber = bizEntity.getString("number");
            newDyn.set("number", entityNumber);
            newDyn.set("confignumber", dyn.getString("confignumber"));
            newDyn.set("name", bizEntity.getLocaleString("name"));
            newDyn.set("status", "C");
            newDyn.set("orderfield", groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum));
            maxOrderNum++;
            newDyn.set("creator", currUserId);
            retPkIdList.add(newDyn.getLong("id"));
            confItemList.add(newDyn);

            if (HRStringUtils.isEmpty(relEntityInfo)) {
                continue;
            }

            Map<String, List<Map<String, Object>>> resultTreeMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(relEntityInfo);

            List<Map<String, Object>> relEntityList = resultTreeMap.get(entityNumber);

            if (CollectionUtils.isEmpty(relEntityList)) {
                continue;
            }

            structRelEntitySaveEntityMap(relEntityConfMap, dyn, newDyn, relEntityList);

        }

        configItemEntityService.save(confItemList.toArray(new DynamicObject[0]));
        relEntityConfService.save(relEntityConfMap.values().toArray(new DynamicObject[0]));
        return retPkIdList;
    }

    /*
     * Maintains configuration items and the tree of related-entity rows attached to each one, and
     * collects a configuration item's data for transfer. New order values are derived from the highest
     * existing orderfield in a group: a dotted string whose last segment is incremented and
     * zero-padded. Saving an item rebuilds its relation rows from the tree entry, deriving each row's
     * parent and a '!'-joined longnumber path from pid links, then replaces the stored rows.
     * getConfItemData starts from one item and recurses into qualifying F7-referenced entities,
     * appending to a caller-supplied list, with a depth cap of 50. Instance fields are shared by every
     * call on the same instance.
     */
    @Override
    public int queryMaxConfigItemOrderField(DynamicObject dynamicObject) {
        DynamicObject groupDyn = dynamicObject.getDynamicObject("group");
        QFilter groupIdFilter = new QFilter("group", "=", Long.parseLong(groupDyn.getString("masterid")));
        // Sorting descending on orderfield puts the highest value first, so only element 0 is
        // inspected.
        DynamicObject[] configItemArray = configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD, new QFilter[]{groupIdFilter}, "orderfield desc");
        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                // The dot is escaped because split takes a regular expression.
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    // Integer.parseInt throws NumberFormatException if the last segment is not
                    // numeric.
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return maxOrderNum;
                }
            }
        }
        return 1;
    }

    /**
     * Left-pads to three digits: 5 becomes "005" and 12 becomes "012".
     */
    private String getNewOrderNum(int maxOrderNum) {
        return String.format("%03d", maxOrderNum);
    }

    @Override
    public String queryNewConfigItemOrderField(DynamicObject dynamicObject) {
        DynamicObject groupDyn = dynamicObject.getDynamicObject("group");
        if (groupDyn == null) {
            return null;
        }
        QFilter groupIdFilter = new QFilter("group", "=",
                Long.parseLong(groupDyn.getString("masterid")));
        DynamicObject[] configItemArray = configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD, new QFilter[]{groupIdFilter}, "orderfield desc");
        // Looks up the stored item by number to tell an edit of an existing item from a new one.
        QFilter numberFilter = new QFilter("number", "=", dynamicObject.getString("number"));
        DynamicObject configItem = configItemEntityService.queryOne(SELECT_CONFIG_ITEM_FIELD, new QFilter[]{numberFilter});
        if (configItem != null) {
            DynamicObject group = (DynamicObject) configItem.get("group");
            // Same group means same id. The group query above filters by masterid instead.
            if (group.getLong("id") == groupDyn.getLong("id")) {
                return configItem.getString("orderfield");
            }
        }

        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum);
                }
            }
        }

        return groupDyn.getString("orderfield") + "." + getNewOrderNum(1);
    }

    @Override
    public void saveConfigItem(DynamicObject dataEntity, boolean isUpdate) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection relEntityDys = dataEntity.getDynamicObjectCollection("treeentryentity");
        // Indexes the entry rows by id so parents can be resolved. Collectors.toMap throws
        // IllegalStateException if two rows share an id.
        Map<Long, DynamicObject> relEntityConfMap = relEntityDys.stream().collect(Collectors.toMap(rel -> rel.getLong("id"), rel -> rel));
        List<DynamicObject> relEntitySaveList = Lists.newArrayListWithCapacity(relEntityDys.size());
        relEntityDys.stream().forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            Long id = rel.getLong("id");
            relEntity.set("id", id);

            Long pid = rel.getLong("pid");
            if (pid == 0L) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                // The parent must be a row of the same tree entry. A pid missing from the map
                // makes the next line throw NullPointerException.
                DynamicObject parent = relEntityConfMap.get(pid);
                relEntity.set("parent", parent.getLong("id"));
                relEntity.set("longnumber", structLongNumber(relEntityConfMap, parent) + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = rel.getDynamicObject("targetentity");
            // Key fields are checked against the target entity and may be replaced by ",number,"
            // or ",id,", as getRelEntityKeyFields decides.
            String keyFields = getRelEntityKeyFields(relEntityDyn == null ? null : relEntityDyn.getString("number"),
                    dataEntity.getString("keyfields"));
            relEntity.set("keyfields", keyFields);
            relEntity.set("sourceentity", rel.getDynamicObject("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.getString("sourcerelfield"));
            relEntity.set("relcomparator", rel.getString("logicalrel"));
            relEntity.set("relentity", relEntityDyn);
            relEntity.set("relfieldnumber", rel.getString("targetrelfield"));
            relEntity.set("configitem", dataEntity);
            relEntity.set("configitemnumber", dataEntity.getString("number"));
            relEntity.set("creator", currUserId);
            // The row's position in the entry becomes its order. indexOf scans the collection, so
            // the first matching row decides.
            relEntity.set(ORDER,relEntityDys.indexOf(rel));
            relEntitySaveList.add(relEntity);
        });
        // The tree entry on the passed item is emptied only after all rows have been converted
        // into relEntitySaveList.
        dataEntity.getDynamicObjectCollection("treeentryentity").clear();
        // All stored relation rows of this item are deleted before saving, so rows removed from
        // the tree do not survive. This is a full replace, not a merge.
        relEntityConfService.deleteByFilter(new QFilter("configitem", "=",
                dataEntity.getLong("id")).toArray());
        relEntityConfService.save(relEntitySaveList.toArray(new DynamicObject[0]));
    }

    @Override
    public void saveConfigItemNotOp(DynamicObject[] dataEntityArr) {
        delDbExistData(dataEntityArr);
        CommonServiceImpl commonService = new CommonServiceImpl("hrcc_configitems");
        List<DynamicObject> dynList = new ArrayList<>(10);
        for (DynamicObject dyn : dataEntityArr) {
            DynamicObject toConfItemDyn = commonService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn,toConfItemDyn);
            // The id is set after the copy so each saved row keeps the source item's id.
            toConfItemDyn.set("id", dyn.getLong("id"));
            dynList.add(toConfItemDyn);
        }
        configItemEntityService.save(dynList.toArray(new DynamicObject[0]));
    }

    /**
     * 删除表单并且删除与之关联的数据
     *
     * @param confItemPkIdList 表单主键id集合
     */
    @Override
    public void delConfItemAndRelCof(List<Long> confItemPkIdList) {
        if (CollectionUtils.isEmpty(confItemPkIdList)) {
            return;
        }
        List<DynamicObject> confItemDynList = configItemEntityService.queryOriginalList("id",
                new QFilter[]{new QFilter("id", "in", confItemPkIdList)});
        if (CollectionUtils.isEmpty(confItemDynList)) {
            return;
        }
        List<Long> confItemExistPkIdList = confItemDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        relEntityConfService.deleteByFilter(new QFilter("configitem", "in", confItemExistPkIdList).toArray());
        configItemEntityService.deleteByFilter(new QFilter("id", "in", confItemExistPkIdList).toArray());
    }

    /**
     * Deletes stored items whose confignumber matches any given item, so the following save does
     * not duplicate them. A null array or no matches does nothing.
     */
    private void delDbExistData(DynamicObject[] dataEntityArr) {
        if (dataEntityArr == null) {
            return;
        }
        List<String> numberList = Arrays.stream(dataEntityArr).map(dyn -> dyn.getString("confignumber")).collect(Collectors.toList());
        DynamicObject[] dbDataDycArr = configItemEntityService.query("id,confignumber", new QFilter("confignumber", "in", numberList).toArray());
        if (ObjectUtils.isEmpty(dbDataDycArr)) {
            return;
        }
        // The merge function keeps the first value if an id repeats, so toMap does not throw on
        // duplicates.
        Map<Long, String> dbDataDycMap = Arrays.stream(dbDataDycArr).collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getString("confignumber"), (k1, k2) -> k1));
        configItemEntityService.deleteByFilter(new QFilter("confignumber", "in", dbDataDycMap.values()).toArray());
    }


    /**
     * Walks up the pid chain recursively and returns the root-first path of ids joined by "!". The
     * chain must end at a row with pid 0, and every pid on it must be a key of the map.
     */
    private String structLongNumber(Map<Long, DynamicObject> relEntityConfMap, DynamicObject parent) {
        long parentId = parent.getLong("id");
        long pid = parent.getLong("pid");
        if (pid == 0L) {
            return ID.toStringId(parentId);
        }
        return structLongNumber(relEntityConfMap, relEntityConfMap.get(pid)) + "!" + ID.toStringId(parentId);
    }

    /**
     * Builds relation rows from plain maps and stores each one in relEntityConfMap under its id. A
     * child reads its parent's longnumber from the map, so a parent must be in the map before its
     * children, either already present or earlier in relEntityList.
     */
    private void structRelEntitySaveEntityMap(Map<Long, DynamicObject> relEntityConfMap, DynamicObject dyn, DynamicObject newDyn,
                                              List<Map<String, Object>> relEntityList) {
        long currUserId = RequestContext.get().getCurrUserId();
        relEntityList.forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            // The id and pid values must be Long. A pid that is null or not a Long fails here or
            // at the equals check.
            Long id = (Long) rel.get("id");
            relEntity.set("id", id);

            Long pid = (Long) rel.get("pid");
            if (pid.equals(0L)) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                relEntity.set("parent", relEntityConfMap.get(pid));
                relEntity.set("longnumber",
                        relEntityConfMap.get(pid).getString("longnumber") + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = (DynamicObject)rel.get("targetentity");
            String keyFields = getRelEntityKeyFields(relEntityDyn != null ? relEntityDyn.getString("number") : null,
                    dyn.getString("keyfields"));
            relEntity.set("keyfields", keyFields);
            relEntity.set("sourceentity", rel.get("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.get("sourcerelfield"));
            relEntity.set("relcomparator", rel.get("logicalrel"));
            relEntity.set("relentity", rel.get("targetentity"));
            relEntity.set("relfieldnumber", rel.get("targetrelfield"));
            relEntity.set("configitem", newDyn);
            relEntity.set("configitemnumber", newDyn.getString("number"));
            relEntity.set("creator", currUserId);
            relEntity.set(ORDER,relEntityList.indexOf(rel));
            relEntityConfMap.put(relEntity.getLong("id"), relEntity);
        });
    }

    /**
     * Returns keyFields unchanged when no entity is given or the entity has every listed field.
     * Otherwise it falls back to ",number," when more than one key field was listed and the entity
     * has a number property, else to ",id,". For example, ",code,name," on an entity lacking code
     * but having number gives ",number,".
     */
    private String getRelEntityKeyFields(String entityNumber, String keyFields) {
        if (StringUtils.isEmpty(entityNumber)) {
            return keyFields;
        }
        MainEntityType relEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // Splitting a comma-wrapped value such as ",code,name," yields empty strings at the ends,
        // which are filtered out.
        List<String> keyFieldList = Arrays.stream(keyFields.split(",")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        if (!ConfItemUtils.entityContainsAllProName(relEntityType, keyFieldList)) {
            if (keyFieldList.size() > 1 && ConfItemUtils.entityContainsNumber(relEntityType)) {
                keyFields = ",number,";
            } else {
                keyFields = ",id,";
            }
        }
        return keyFields;
    }

    @Override
    public DynamicObjectCollection handleRelConfigItem(String entityNumber, DynamicObject dyc, int fieldType) {
        DynamicObjectCollection relConfigItemList;
        if (fieldType == 0) {
            // Requires entryentity to have at least one row; get(0) throws otherwise.
            relConfigItemList = dyc.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("relconfigitem");
        } else {
            relConfigItemList = dyc.getDynamicObjectCollection("relconfigitem");
        }
        Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(entityNumber);
        MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
        Map<String, DynamicObject> entryMap = bosEntityObjectEntityService.queryOneByNumberList(new ArrayList<>(entityAllRefF7ProMap.values()));
        if (CollectionUtils.isEmpty(entryMap)) {
            return null;
        }
        entryMap.values().forEach(val -> {
            DynamicObject item = relConfigItemList.addNew();
            item.set("fbasedataid", val);
            dys.add(item);
        });
        return dys;
    }



    @Override
    public List<MainEntityBo> getConfItemData(TransferDataParamBo transferDataParamBo, List<MainEntityBo> mainEntityBoList, int currentDepth) {
        // 递归次数太多，则终止递归
        if (currentDepth > 50) {
            // Depth 51 or more aborts with an error that carries the item number, the limit 50 and
            // the reached depth.
            String confItemEntityNum = transferDataParamBo.getConfItemEntityNum();
            LOG.info("getConfItemData,curConfItemNumber={},currentDepth={},allConfItemEntityNumList={}", confItemEntityNum, currentDepth, allConfItemEntityNumList);
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(),
                    MessageFormat.format(TransferValidCueEnum.RECURSION_DEPTH_EXCEEDED_LIMIT.getValidCue(),
                            confItemEntityNum, 50, currentDepth)));
        }
        String confItemNumber = transferDataParamBo.getConfItemEntityNum();
        // 记录表单实体编码。用于寻找循环调用根因
        allConfItemEntityNumList.add(confItemNumber);
        // 获取当前配置项表单
        DynamicObject curConfItemDyn = getCurConfItemDyn(confItemNumber);
        // An unknown item returns a new empty list, not mainEntityBoList, so earlier results are
        // not in this return value.
        if (curConfItemDyn == null) {
            return new ArrayList<>(10);
        }
        // 表单配置项参数初始化
        initConfItemTransferDataParamBo(transferDataParamBo, confItemNumber, curConfItemDyn);
        // 获取配置项表单关联当前配置项表单的子实体
        DynamicObject[] subEntityRelationArr = getConfItemSubEntityRelation(transferDataParamBo.getConfItemEntityNum());
        // 获取主实体表 和 子实体表 查询结果
        MainEntityBo mainEntityBo = getMainAndSubEntityData(transferDataParamBo, confItemNumber, curConfItemDyn, subEntityRelationArr);
        // Without main data nothing is added and no references are followed.
        if (mainEntityBo == null) {
            return mainEntityBoList;
        }
        mainEntityBoList.add(mainEntityBo);
        // 处理关联的配置项f7基础资料数据，按给定字段的值过滤
        Map<String, List<Object>> hrRelF7ProFilterMap = getRelF7ProFilterMap(mainEntityBo, mainEntityBo.getHrConfItemEntityNumList());
        Set<String> relBaseEntityBlackSet = getEntityBlackList();
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        List<String> hrConfItemEntityNumList = mainEntityBo.getHrConfItemEntityNumList();
        LOG.info("getConfItemData,relF7ProVsF7EntityNumMap={},HrConfItemEntityNumList={},SysConfItemEntityNumList={}",
                relF7ProVsF7EntityNumMap, mainEntityBo.getHrConfItemEntityNumList(), mainEntityBo.getSysConfItemEntityNumList());
        for (Map.Entry<String, String> f7Entry : relF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseDataEntityNum = relF7ProVsF7EntityNumMap.get(f7ProName);
            List<Object> fieldValueList = hrRelF7ProFilterMap.get(f7ProName);
            // Recursion happens only when the referenced entity is not blacklisted and has
            // collected values. It must also be an HR configuration entity, not the current entity
            // itself, not an F7 item-class field of the current entity, and not one of its related
            // sub-entities.
            if (!relBaseEntityBlackSet.contains(baseDataEntityNum)
                    && !CollectionUtils.isEmpty(fieldValueList)
                    && hrConfItemEntityNumList.contains(baseDataEntityNum)
                    // 实体本身和自身的同名字段
                    && !baseDataEntityNum.equals(confItemNumber)
                    && !MetadataUtils.isF7ItemClass(confItemNumber, f7ProName)
                    // 关联子实体跳过
                    && !getCurConfItemRelEntity(subEntityRelationArr).contains(baseDataEntityNum)) {
                // Revisiting an entity is only logged. The depth cap at the top is what finally
                // stops a cycle.
                if (confItemEntityNumSet.contains(baseDataEntityNum)) {
                    LOG.info("getConfItemData infinite loop,confItemNumber={},baseDataEntityNum={},confItemEntityNumSet={}", confItemNumber, baseDataEntityNum, confItemEntityNumSet);
                }
                LOG.info("handleConfItemRelBaseData,baseDataEntityNum={},fieldValues={}", baseDataEntityNum, fieldValueList);
                // The child call targets the referenced entity and is restricted by an "in"
                // condition over the values found in this item's F7 field.
                TransferDataParamBo relTransferDataParamBo = new TransferDataParamBo(baseDataEntityNum,
                        baseDataEntityNum, "id", confItemNumber);
                initParamTransferDataBo(relTransferDataParamBo, "in", fieldValueList);
                // 继续按照这个逻辑生成对应的基础资料的配置项描述
                getConfItemData(relTransferDataParamBo, mainEntityBoList, currentDepth + 1);
            }
        }
        // Runs after all HR references have been followed, using the same blacklist.
        handleSysConfItemData(transferDataParamBo, mainEntityBo, relBaseEntityBlackSet);
        return mainEntityBoList;
    }

    /**
     * Returns the numbers of the relentity entities of the given relations, or an empty set when
     * there are none. Each relation must have a relentity.
     */
    private Set<String> getCurConfItemRelEntity(DynamicObject[] subEntityRelationArr) {
        if (ObjectUtils.isEmpty(subEntityRelationArr)) {
            return new HashSet<>();
        }
        return Arrays.stream(subEntityRelationArr).map(dyn -> dyn.getDynamicObject("relentity").getString("number"))
                .collect(Collectors.toSet());
    }


    /**
     * Serialises the enabled post-service microservices of the item into a JSON array on
     * mainEntityBo. Disabled entries are skipped. The value is left unset when no entries exist or
     * none are enabled.
     */
    private void setConfItemPostMicroservice(MainEntityBo mainEntityBo, DynamicObject curConfItemDyn) {
        if (mainEntityBo == null || curConfItemDyn == null) {
            return;
        }
        DynamicObjectCollection microserviceCol = curConfItemDyn.getDynamicObjectCollection("postservice");
        if (microserviceCol == null) {
            return;
        }
        List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = new ArrayList<>(16);
        for (DynamicObject microserviceDyn : microserviceCol) {
            DynamicObject mulMicroserviceDyn = microserviceDyn.getDynamicObject("fbasedataid");
            if (!mulMicroserviceDyn.getBoolean("enable")) {
                continue;
            }
            ConfItemMicroserviceInfo confItemMicroserviceInfo = new ConfItemMicroserviceInfo(mulMicroserviceDyn);
            confItemMicroserviceInfoList.add(confItemMicroserviceInfo);
        }
        if (CollectionUtils.isNotEmpty(confItemMicroserviceInfoList)) {
            mainEntityBo.setConfItemMicroserviceParams(JSONArray.toJSONString(confItemMicroserviceInfoList));
        }
    }

    /**
     * 表单配置参数初始化
     *
     * @param transferDataParamBo 表单元数据数据传输包装视图
     * @param confItemNumber      配置项实体编码
     * @param curConfItemDyn      当前配置项视图
     */
    private void initConfItemTransferDataParamBo(TransferDataParamBo transferDataParamBo, String confItemNumber, DynamicObject curConfItemDyn) {
        // Loads the blacklist, the entity's metadata type and the needallhis flag into the
        // parameter object, and sets its entity number to confItemNumber.
        transferDataParamBo.setBaseEntityBlackList(getEntityBlackList());
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(confItemNumber);
        transferDataParamBo.setDataEntityType(dataEntityType);
        transferDataParamBo.setNeedAllHis(curConfItemDyn.getBoolean("needallhis"));
        transferDataParamBo.setConfItemEntityNum(confItemNumber);
    }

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
        boolean hasSysPresetField = mainEntityType.getProperties().containsKey("issyspreset");
        boolean hasSystemField = mainEntityType.getProperties().containsKey(IS_SYSTEM);
        // issyspreset is preferred over issystem; an empty name means the entity has neither flag.
        String sysPresetField = hasSysPresetField ? "issyspreset" : hasSystemField ? IS_SYSTEM : "";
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
                    // Appends into the caller's list, which in getEntityRefCol is the list it
                    // was given.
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
                // Missing source rows skip only this relation; this also happens when an earlier
                // related entity was accepted as source but loaded no rows.
                if (ObjectUtils.isEmpty(sourceEntityDataBoList)) {
                    // 没有查询到源实体的数据跳过当前关联
                    continue;
                }
                // 实体的数据中获取关联实体字段值
                DynamicObject confItemDyn = subEntityRelDyn.getDynamicObject("configitem");
                Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);
                List<Object> filterRelProValList = new ArrayList<>(10);
                sourceEntityDataBoList.forEach(sourceRelBo -> {
                    // getEntityRefCol appends the source row's values for the field into the list
                    // it is given and returns that list; each row gets its own list.
                    List<Object> entityRefCol = getEntityRefCol(curRelSourceEntityNumber, sourceFieldNumber, sourceRelBo, new ArrayList<>(10));
                    filterRelProValList.addAll(entityRefCol);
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
        // A blank field name adds nothing and returns the given list unchanged.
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
                filterRelProValList.add(ConfItemUtils.getFieldValueByPropName(sourceRowDataBo.getFieldBoList(), sourceFieldNumber));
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

    /*
     * Looks up configuration-item records and their related data and builds lists, maps and message
     * text about them. getAllConfItemIdList maps each configuration-item entity to the ids of the
     * enabled configuration items for the base entities its F7 fields reference. It checks
     * hrcc_configitems first and falls back to ricc_configitems for numbers not found there.
     * getHrConfItemItselfData gathers the ids of a configuration item's own tree, item and relation
     * rows, wrapped in HrConfItemDataBo objects. The relation-tree helpers turn
     * DynamicObjectCollection nodes into result maps, display strings, layer depths and required-field
     * messages. The service field and the private helpers hold no per-call state beyond the lists they
     * create.
     */
    @Override
    public List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet, String entityNumber, String filterProperty) {
        // Both filters are passed together, so only rows matching the "in" set that also pass the
        // shared ENABLE_FILTER are returned.
        DynamicObject[] dynArr = CommonEntityServiceFactory.getEntityService(entityNumber).query(
                selectFields, new QFilter[]{new QFilter(filterProperty, "in", filterValSet), ENABLE_FILTER});
        return Arrays.stream(dynArr).collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet, String entityNumber, String filterProperty) {
        // Unlike the method above, no enable filter is added, so disabled rows come back too.
        return new CommonServiceImpl(entityNumber).queryOriginalList(
                selectFields, new QFilter(filterProperty, "in", filterValSet).toArray());
    }

    @Override
    public Map<String, Set<Long>> getAllConfItemIdList(Set<String> confItemEntityNumberSet) {
        // Every input entity gets a key even when nothing is found for it, so callers can read an
        // empty set instead of null.
        Map<String, Set<Long>> retMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(confItemEntityNumberSet)) {
            return retMap;
        }
        Map<String, Set<String>> relBaseToConfItemEntitySetMap = new HashMap<>(16);
        Set<String> allBaseEntityNumberSet = new HashSet<>(16);
        // Builds a reverse index from each referenced base entity to the configuration-item
        // entities that reference it. Example: if A and B both reference X, the entry becomes X ->
        // {A, B}.
        for (String confItemEntity : confItemEntityNumberSet) {
            Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(confItemEntity);
            for (String relBaseEntity : entityAllRefF7ProMap.values()) {
                relBaseToConfItemEntitySetMap.putIfAbsent(relBaseEntity, new HashSet<>(16));

                Set<String> confItemEntitySet = relBaseToConfItemEntitySetMap.get(relBaseEntity);
                confItemEntitySet.add(confItemEntity);
            }
            allBaseEntityNumberSet.addAll(entityAllRefF7ProMap.values());
            // Creating the key here ensures retMap.get in the loops below never returns null for
            // an entity named in relBaseToConfItemEntitySetMap.
            retMap.putIfAbsent(confItemEntity, new HashSet<>(16));
        }
        List<DynamicObject> hrConfItemDynList = getEnableConfItemInfoByEntityNumbers("id,number", allBaseEntityNumberSet,
                "hrcc_configitems", "number");
        // Starts as every referenced base entity; numbers found in hrcc_configitems are removed,
        // and what remains is looked up in ricc_configitems.
        Set<String> sysEntityNumSet = new HashSet<>(allBaseEntityNumberSet);
        if (!ObjectUtils.isEmpty(hrConfItemDynList)) {
            for (DynamicObject hrConfItemDyn : hrConfItemDynList) {

                String hrConfItemEntityNum = hrConfItemDyn.getString("number");
                // 在配置项中找到该实体，从sysEntityNumSet中删除该数据
                sysEntityNumSet.remove(hrConfItemEntityNum);

                Set<String> confItemRelBaseNumberSet = relBaseToConfItemEntitySetMap.get(hrConfItemEntityNum);
                if (ObjectUtils.isEmpty(confItemRelBaseNumberSet)) {
                    continue;
                }
                // One configuration-item row id is shared by every entity that references the same
                // base entity.
                for (String confItemEntity : confItemRelBaseNumberSet) {
                    Set<Long> confItemIdSet = retMap.get(confItemEntity);
                    confItemIdSet.add(hrConfItemDyn.getLong("id"));
                }
            }
        } else if (!ObjectUtils.isEmpty(hrConfItemDynList) && hrConfItemDynList.size() == confItemEntityNumberSet.size()) {
            return retMap;
        }

        // The fallback table is matched on page.number rather than number, and the same reverse
        // index routes its ids. Example: A references X and Y; X is in hrcc_configitems with id 1
        // and Y only in ricc_configitems with id 2, so the result is A -> {1, 2}.
        List<DynamicObject> sysConfItemDynList = getEnableConfItemInfoByEntityNumbers("id,page.number", sysEntityNumSet,
                "ricc_configitems", "page.number");
        if (ObjectUtils.isEmpty(sysConfItemDynList)) {
            return retMap;
        }
        for (DynamicObject sysConfItemDyn : sysConfItemDynList) {
            String sysConfItemEntityNum = sysConfItemDyn.getString("page.number");
            Set<String> sysConfItemEntityNumberSet = relBaseToConfItemEntitySetMap.get(sysConfItemEntityNum);
            if (ObjectUtils.isEmpty(sysConfItemEntityNumberSet)) {
                continue;
            }
            for (String confItemEntity : sysConfItemEntityNumberSet) {
                Set<Long> confItemIdSet = retMap.get(confItemEntity);
                confItemIdSet.add(sysConfItemDyn.getLong("id"));
            }
        }
        return retMap;
    }

    /**
     * Reads the entity number already stored on the bo, so setEntityNumber must have been called
     * first. Fills the history flag, control flag, the given field value list, cp and the main
     * entity type.
     */
    private void initParamTransferDataBo(TransferDataParamBo transferDataParamBo, String cp, List<Object> fieldValueList) {
        transferDataParamBo.setHisMod(MetadataUtils.hisEntity(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setControlMod(MetadataUtils.checkBaseDataCtrl(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setFieldValueList(fieldValueList);
        transferDataParamBo.setCp(cp);

        transferDataParamBo.setDataEntityType(MetadataUtils.getMainEntityType(transferDataParamBo.getEntityNumber()));
    }

    /**
     * computeIfAbsent keeps any values already in the map, so calling this again on a filled map
     * changes nothing. A null parentEntity is not stored by computeIfAbsent, which is why the
     * putIfAbsent below fills that key with "".
     */
    private void initEntityRetDataMap(TransferDataParamBo transferDataParamBo, Map<String, Object> entityRetDataMap) {
        MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
        entityRetDataMap.computeIfAbsent("entitynumber", key -> transferDataParamBo.getEntityNumber());
        entityRetDataMap.computeIfAbsent("appId", key -> dataEntityType.getAppId());
        entityRetDataMap.computeIfAbsent("dbRouteKey", key -> dataEntityType.getDBRouteKey());
        entityRetDataMap.computeIfAbsent("isHisMod", key -> transferDataParamBo.isHisMod());
        entityRetDataMap.computeIfAbsent("isControlMod", key -> transferDataParamBo.isControlMod());
        entityRetDataMap.computeIfAbsent("parentEntity", key -> transferDataParamBo.getParentEntity());
        entityRetDataMap.computeIfAbsent("data", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("hisModRelData", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("controlModData", key -> new HashMap<>(16));
        entityRetDataMap.putIfAbsent("parentEntity", "");
    }

    @Override
    public DynamicObject getBosEntityObjectByNumber(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return null;
        }
        return bosEntityObjectEntityService.queryOneByNumber(entityNumber);
    }

    @Override
    public ILocaleString getWriteBackRelEntity(List<Map<String, Object>> resultTreeList) {
        StringBuilder sb = new StringBuilder();
        resultTreeList.forEach(entry -> {
            DynamicObject sourceEntity = (DynamicObject) entry.get("sourceentity");
            DynamicObject targetEntity = (DynamicObject) entry.get("targetentity");
            if (targetEntity == null) {
                return;
            }
            // sourceentity, sourcerelfield and targetrelfield must be present for any node that
            // has a target, or the dereferences here throw.
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue())
                    .append(".")
                    .append(handleShowName(sourceEntity, entry.get("sourcerelfield").toString()))
                    .append(entry.get("logicalrel"))
                    .append(targetEntity.getLocaleString("name").getLocaleValue())
                    .append(".")
                    .append(handleShowName(targetEntity, entry.get("targetrelfield").toString()))
                    .append("\n");
        });
        return new LocaleString(sb.toString());
    }

    /**
     * A plain field name returns that property's name, or "" when the entity has no such property.
     */
    private String handleShowName(DynamicObject entity, String relFieldName) {
        DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entity.getString("number"))
                .getProperties();
        if (!relFieldName.contains(".")) {
            IDataEntityProperty property = properties.get(relFieldName);
            if (property == null) {
                return "";
            }
            return property.getName();
        }
        // A dotted path is read as entry.field or entry.subentry.field. The first segment must be
        // an EntryProp, or the cast below throws. Example: "e1.f" gives e1's name.f's name, and
        // "e1.e2.f" walks one more entry level.
        List<String> fieldNameList = Splitter.on(".").splitToList(relFieldName);
        IDataEntityProperty pro = properties.get(fieldNameList.get(0));

        // 如果有关联字段是分录字段，拼接关系显示名称
        StringBuilder sb = new StringBuilder(pro.getName());
        DataEntityPropertyCollection entryProperties = ((EntryProp) pro).getDynamicCollectionItemPropertyType()
                .getProperties();
        IDataEntityProperty firstPro = entryProperties.get(fieldNameList.get(1));
        if (firstPro instanceof EntryProp) {
            entryProperties = ((EntryProp) firstPro).getDynamicCollectionItemPropertyType().getProperties();
            IDataEntityProperty secondPro = entryProperties.get(fieldNameList.get(2));
            return sb.append(".").append(firstPro.getName()).append(".").append(secondPro.getName()).toString();
        } else {
            return sb.append(".").append(firstPro.getName()).toString();
        }
    }

    @Override
    public List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection treeList) {
        List<Map<String,Object>> resultTreeList = Lists.newArrayListWithExpectedSize(treeList.size());
        treeList.forEach(node -> {
            Map<String,Object> resultTreeMap = Maps.newTreeMap();
            resultTreeMap.put("id", node.getLong("id"));
            resultTreeMap.put("seq", node.getInt("seq"));
            resultTreeMap.put("pid", node.getLong("pid"));
            resultTreeMap.put("isGroupNode", node.getBoolean("isGroupNode"));
            resultTreeMap.put("sourceentity", node.getDynamicObject("sourceentity"));
            resultTreeMap.put("sourcerelfield", node.getString("sourcerelfield"));
            resultTreeMap.put("targetentity", node.getDynamicObject("targetentity"));
            resultTreeMap.put("targetrelfield", node.getString("targetrelfield"));
            resultTreeMap.put("logicalrel", node.getString("logicalrel"));
            resultTreeList.add(resultTreeMap);
        });
        return resultTreeList;
    }

    @Override
    public int getCurrentLayer(Long pid, DynamicObjectCollection treeEntry, int layer ) {
        // 递归调用
        if (pid != 0) {
            layer++;
            DynamicObject parentNode = treeEntry.stream().filter(node -> pid.compareTo(node.getLong("id")) == 0).findFirst().get();
            return getCurrentLayer(parentNode.getLong("pid"),treeEntry,layer);
        }
        return layer;
    }

    @Override
    public String getRelEntityRequireMsgTip(DynamicObjectCollection treeEntry) {
        List<String> msgList = Lists.newArrayList();
        treeEntry.forEach(node ->{
            StringBuilder sb = new StringBuilder();
            DynamicObject sourceEntity = node.getDynamicObject("sourceentity");
            String  sourceRelField = node.getString("sourcerelfield");
            DynamicObject targetEntity = node.getDynamicObject("targetentity");
            String  targetRelField = node.getString("targetrelfield");

            sb.append(BizModeMsgEnum.ENTITY_NAME_TIP.get());
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue());
            sb.append(BizModeMsgEnum.CORRESPOND_TIP.get());
            // 获取每条数据为空的字段
            List<String> fieldNameList = Lists.newArrayList();
            if (HRStringUtils.isEmpty(sourceRelField)) {
                fieldNameList.add(BizModeMsgEnum.ENTITY_FIELD_TIP.get());
            }
            if (targetEntity == null) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_NAME_TIP.get());
            }
            if (HRStringUtils.isEmpty(targetRelField)) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_FIELD_TIP.get());
            }
            if (CollectionUtils.isEmpty(fieldNameList)) {
                // Returning inside forEach only skips this node; the prefix already built in sb is
                // discarded.
                return;
            }
            String msg = fieldNameList.stream().collect(Collectors.joining("、", ConfigItemConstants.DOUBLE_QUOTATION_MARKS,
                    ConfigItemConstants.DOUBLE_QUOTATION_MARKS));
            sb.append(msg).append(BizModeMsgEnum.IS_EMPTY_TIP.get());
            msgList.add(sb.toString());
        });
        return String.join("", msgList);
    }

    /**
     * Matches relField against the names of base data properties at the top level and one entry
     * level down. Properties nested in deeper entries are not searched.
     */
    private boolean isF7Field(IDataEntityType dataEntityType, String relField) {
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof BasedataProp && relField.equals(property.getName())) {
                return true;
            }
            if (property instanceof EntryProp) {
                DataEntityPropertyCollection entryItemTypeCol = ((EntryProp) property).getItemType().getProperties();
                for (IDataEntityProperty iDataEntityProperty : entryItemTypeCol) {
                    if (iDataEntityProperty instanceof BasedataProp && relField.equals(iDataEntityProperty.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    @Override
    public List<HrConfItemDataBo> getHrConfItemItselfData(List<String> allConfItemEntityNumList) {
        List<HrConfItemDataBo> hrConfItemDataBoList = new ArrayList<>(10);
        // An empty or null input returns null, while no matching enabled rows returns an empty
        // list. Callers must handle both.
        if (ObjectUtils.isEmpty(allConfItemEntityNumList)) {
            return null;
        }
        // 配置项分组id
        CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
        QFilter confItemEnableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] confItemDynArr = confItemService.query("id, group,number,issyspreset",
                new QFilter[]{
                        new QFilter("number", "in", allConfItemEntityNumList),
                        confItemEnableFilter});
        if (ObjectUtils.isEmpty(confItemDynArr)) {
            return hrConfItemDataBoList;
        }

        // 配置项/配置项关系实体的id
        List<Long> relIdList = new ArrayList<>(10);
        Set<Long> confItemIdSet = new HashSet<>(16);
        Set<String> longNumberSet = new HashSet<>(16);
        // Numbers that have at least one system-preset row. For such a number only the preset rows
        // pass the loop below; numbers with no preset row keep all their rows.
        Set<String> sysPreSet = Arrays.stream(confItemDynArr)
                .filter(dyn -> dyn.getBoolean("issyspreset"))
                .map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
        for (DynamicObject confItemDyn : confItemDynArr) {
            String entityNumber = confItemDyn.getString("number");
            if (!sysPreSet.contains(entityNumber) ||
                    confItemDyn.getBoolean("issyspreset")) {
                confItemIdSet.add(confItemDyn.getLong("id"));
                // Every segment of the group long number is collected, so all ancestor groups are
                // fetched too. Example: "a.b.c" adds a, b and c as tree numbers to look up.
                String[] longNumberArr = confItemDyn.getString("group.longnumber").split("\\.");
                longNumberSet.addAll(Arrays.stream(longNumberArr).collect(Collectors.toSet()));
            }
        }
        CommonServiceImpl confItemRelService = new CommonServiceImpl("hrcc_relentityconf");
        List<DynamicObject> relConfItemList = confItemRelService.queryOriginalList("id,configitem.id",
                new QFilter[]{
                        new QFilter("configitem", "in", confItemIdSet)});
        if (!ObjectUtils.isEmpty(relConfItemList)) {
            relIdList = relConfItemList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        CommonServiceImpl confTreeService = new CommonServiceImpl("hrcc_configtree");
        DynamicObject[] confTreeDynArr = confTreeService.query("id, number",
                new QFilter[]{new QFilter("number", "in", longNumberSet),
                        ENABLE_FILTER});
        List<Long> confTreeIdList = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(confTreeDynArr)) {

            confTreeIdList = Arrays.stream(confTreeDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        // 将配置项本身的数据封装为轻量级的HrConfItemDataBo
        HrConfItemDataBo confTreeBo = new HrConfItemDataBo();
        HrConfItemDataBo confItemBo = new HrConfItemDataBo();
        HrConfItemDataBo relEntityBo = new HrConfItemDataBo();
        // The tree and item bos are always added, even with empty id lists; the relation bo is
        // added only when relation rows exist.
        confTreeBo.setEntityNumber("hrcc_configtree").setIdList(confTreeIdList);
        confItemBo.setEntityNumber("hrcc_configitems").setIdList(new ArrayList<>(confItemIdSet));
        hrConfItemDataBoList.add(confTreeBo);
        hrConfItemDataBoList.add(confItemBo);
        if (!ObjectUtils.isEmpty(relIdList)) {
            relEntityBo.setEntityNumber("hrcc_relentityconf").setIdList(relIdList);
            hrConfItemDataBoList.add(relEntityBo);
        }
        return hrConfItemDataBoList;
    }

    @Override
    public Map<String, Object> handleConfItemImportData(String exportUrl) {
        LOG.info("handleConfItemImportData,start,exportUrl={}", exportUrl);
        long startTime = System.currentTimeMillis();
        Map<String, Object> retMap = new HashMap<>(16);
        // The map is prepared before the URL is read, so even a null import result returns the
        // prepared map.
        initBeforeHandleConfItemData(retMap);
        MainEntityBo confItemEntityBo = getConfItemImportDataByUrl(exportUrl);
        if (confItemEntityBo == null) {
            return retMap;
        }
        LOG.info("handleImportData,start,entityNumber={}", confItemEntityBo.getEntityNumber());
        // retMap is replaced by whatever handleImportData returns, and that map is what the caller
        // receives.
        retMap = handleImportData(retMap, confItemEntityBo);
        // The logged cost is measured from the start of this method, so it includes reading the
        // data from the URL.
        LOG.info("handleImportData,end,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(),
                System.currentTimeMillis() - startTime);

        return retMap;
    }

    /*
     * Imports one configuration-item entity's data and reports the outcome in a caller-supplied result
     * map. handleImportData drives the work in a fixed order: it initialises key fields, validates
     * rows with ConfItemValidBo, and collects the failing primary keys. It then writes the data
     * through syncConfItemData, which resolves related entities' database IDs before the main
     * entity's, so main rows can reference them. Finally it calls the configured post-processing
     * microservices in batches and folds their per-row errors into the counts and message. The
     * failed-ID set is shared and grows during syncing, so anything derived from it must be computed
     * afterwards.
     */
    /**
     * Holds per-instance state in confItemEntityNumSet, which syncConfItemData adds to on every
     * import, so entity numbers accumulate across calls on the same instance.
     */
    /**
     * Mutates and returns the same retMap it receives, filling successCount, failedCount, msg and
     * code.
     */
    public Map<String, Object> handleImportData(Map<String, Object> retMap, MainEntityBo confItemEntityBo) {
        String confItemEntityNum = confItemEntityBo.getEntityNumber();
        // 一、初始化配置项关键字段
        initConfItemKeyField(confItemEntityNum);
        // 二、校验配置项实体数据
        long validStartTime = System.currentTimeMillis();
        // The validator gathers per-row cue objects, and the loop below reads only its F7 cue
        // list.
        ConfItemValidBo confItemValidBo = new ConfItemValidBo(confItemEntityNum);
        confItemValidBo.validConfItemData(confItemEntityBo);
        LOG.info("handleImportData.validConfItemData,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), System.currentTimeMillis() - validStartTime);
        // 校验不通过的数据ID
        Set<Object> allValidFailRowDataPkIdSet = new HashSet<>(16);
        // 配置项主实体校验失败的数据ID
        Set<Object> allValidFailConfItemRowDataPkIdSet = new HashSet<>(16);
        StringBuilder cheErrCueMsgSb = new StringBuilder();
        StringBuilder buInCtrRangeNotExistBuilder = new StringBuilder();
        // Each failing cue adds its entity-data key and its config-item key to two separate sets.
        // Because these are sets, several failing rows that share a config-item key count only
        // once towards failedCount.
        for (RowDataValidCueBo rowDataValidCueBo : confItemValidBo.getF7RowDataValidCueBoList()) {
            if (rowDataValidCueBo.getValidSuccess()) {
                continue;
            }
            allValidFailRowDataPkIdSet.add(rowDataValidCueBo.getEntityDataPkId());
            allValidFailConfItemRowDataPkIdSet.add(rowDataValidCueBo.getConfItemDataPkId());
            cheErrCueMsgSb.append(rowDataValidCueBo.getF7ProNotExistsSb().toString());
            cheErrCueMsgSb.append(rowDataValidCueBo.getMulF7ProNotExistsSb().toString());
            buInCtrRangeNotExistBuilder.append(rowDataValidCueBo.getBuInCtrRangeNotExistSb().toString());
        }
        // 三、传输实体数据
        String cheHisErrMsg = syncConfItemData(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet);
        // Computed only after syncConfItemData, because that call adds history-check failures to
        // allValidFailRowDataPkIdSet and replaces the entity's row list. For example, with 10
        // rows, 2 validation failures and 1 history failure, successCount is 7.
        List<RowDataBo> syncSuccessConfItemEntityRowList = confItemEntityBo.getRowDataBoList().stream().filter(rowDataBo -> !allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId())).collect(Collectors.toList());
        retMap.put(SUCCESS_COUNT, syncSuccessConfItemEntityRowList.size());
        // failedCount counts the config-item keys that failed validation or the history check.
        allValidFailConfItemRowDataPkIdSet.addAll(confItemValidBo.getHisFailConfItemPkIdSet());
        retMap.put(FAILED_COUNT, allValidFailConfItemRowDataPkIdSet.size());
        // The message order is: missing F7 texts, then business-unit range texts, then the history
        // message after a CRLF.
        cheErrCueMsgSb.append(buInCtrRangeNotExistBuilder);
        if (StringUtils.isNotEmpty(cheHisErrMsg)) {
            cheErrCueMsgSb.append("\r\n").append(cheHisErrMsg);
        }
        String failMsg = cheErrCueMsgSb.toString();
        retMap.put("msg", failMsg);
        // 四、后置微服务
        syncPostMicroservice(retMap, confItemEntityBo, confItemEntityNum, syncSuccessConfItemEntityRowList, failMsg);
        return retMap;
    }

    /**
     * If any post-service call throws HDTCBizException, the remaining batches and services are
     * skipped. The per-row results gathered so far are dropped, because the assignment never
     * happens, and the exception text is appended to msg. handleRetMap then sees null and leaves
     * the counts unchanged.
     */
    private void syncPostMicroservice(Map<String, Object> retMap, MainEntityBo confItemEntityBo, String confItemEntityNum, List<RowDataBo> syncSuccessConfItemEntityRowList, String failMsg) {
        Map<Object, String> postMicroserviceResult = null;
        try {
            postMicroserviceResult = syncPostMicroservice(confItemEntityBo, syncSuccessConfItemEntityRowList);
        } catch (HDTCBizException exception) {
            // 获取后置微服务报错信息
            retMap.put("msg", failMsg + "\r\n" + exception.getMessage());
        }
        handleRetMap(confItemEntityNum, postMicroserviceResult, syncSuccessConfItemEntityRowList, retMap);
        // msg is always present by now, having been set in handleImportData, so toString is never
        // called on null. code is 1 whenever any message text exists, even when every row
        // succeeded, and 0 otherwise.
        retMap.put("code", StringUtils.isNotBlank(retMap.get("msg").toString()) ? 1 : 0);
    }

    /**
     * Moves rows reported by the post services from success to failure and adds one formatted line
     * per reported row. Only rows in the success list get a line, but the counts shift by the
     * whole size of the result map. For example, with successCount 7, failedCount 2 and two
     * reported IDs, the result is 5 and 4.
     */
    private void handleRetMap(String confItemEntityNum, Map<Object, String> postMicroserviceResult, List<RowDataBo> syncSuccessConfItemEntityRowList, Map<String, Object> retMap) {
        if (!ObjectUtils.isEmpty(postMicroserviceResult)) {
            String errMsg = (String) retMap.get("msg");
            // 从原单据实体类型获取-名称&编码
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(confItemEntityNum);
            // Whether the entity type has number and name properties decides which values identify
            // a row in the message.
            boolean isContainsNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
            boolean isContainsName = ConfItemUtils.entityContainsProName(mainEntityType, "name");
            StringBuilder errMsgSb = new StringBuilder(errMsg);
            if (StringUtils.isNotEmpty(errMsg)) {
                errMsgSb.append("\r\n");
            }
            syncSuccessConfItemEntityRowList.stream()
                    .filter(rowDataBo -> postMicroserviceResult.containsKey(rowDataBo.getPkId()))
                    .forEach(rowBo -> {
                        String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(isContainsNumber, isContainsName, rowBo.getFieldBoList());
                        errMsgSb.append(MessageFormat.format(TransferValidCueEnum.POST_MICROSERVICE.getValidCue(), confItemEntityNum, rowBo.getPkId().toString(), confItemEntityDataIde, postMicroserviceResult.get(rowBo.getPkId()))).append("\r\n");
                    });
            // The casts rely on the Integer values that handleImportData stored under these keys.
            retMap.put(SUCCESS_COUNT, (int) retMap.get(SUCCESS_COUNT) - postMicroserviceResult.size());
            retMap.put(FAILED_COUNT, ((int) retMap.get(FAILED_COUNT)) + postMicroserviceResult.size());
            retMap.put("msg", errMsgSb.toString());
        }
    }

    /**
     * 传输后置微服务处理
     *
     * @param confItemEntityBo                  配置项实体对象
     * @param syncSuccessConfItemEntityRowList 传输成功的实体行对象
     * @return 传输后置微服务返回错误信息
     */
    public Map<Object, String> syncPostMicroservice(MainEntityBo confItemEntityBo, List<RowDataBo> syncSuccessConfItemEntityRowList) {
        // The parameter is a JSON array of service descriptors. Each service runs over all
        // successful rows in turn and shares one result map, so errors from several services for
        // the same ID end up in one entry. An empty parameter yields an empty map and no calls.
        String confItemMicroserviceListStr = confItemEntityBo.getConfItemMicroserviceParams();
        if (StringUtils.isNotEmpty(confItemMicroserviceListStr)) {
            List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = JSONArray.parseArray(confItemMicroserviceListStr, ConfItemMicroserviceInfo.class);
            Map<Object, String> retMap = new HashMap<>(16);
            for (ConfItemMicroserviceInfo confItemMicroserviceInfo : confItemMicroserviceInfoList) {
                batchSyncPostProcess(confItemEntityBo, syncSuccessConfItemEntityRowList, retMap, confItemMicroserviceInfo);
            }
            return retMap;
        }
        return new HashMap<>();
    }

    /**
     * Splits the rows into pages with ceiling division. For example, 25 rows with batchCount 10
     * give totalPages 3 and slices [0,10), [10,20) and [20,25). An empty list gives 0 pages and no
     * service call.
     */
    private void batchSyncPostProcess(MainEntityBo confItemEntityBo, List<RowDataBo> syncSuccessConfItemEntityRowList, Map<Object, String> retMap, ConfItemMicroserviceInfo confItemMicroserviceInfo) {
        Integer batchCount = confItemMicroserviceInfo.getBatchCount();
        int totalPages = (syncSuccessConfItemEntityRowList.size() + batchCount - 1) / batchCount;
        LOG.info("syncSuccessConfItemEntityRowList.size={},totalPages={},batchCount={}", syncSuccessConfItemEntityRowList.size(), totalPages, batchCount);
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * batchCount;
            int toIndex = Math.min(fromIndex + batchCount, syncSuccessConfItemEntityRowList.size());
            // subList returns a view backed by the success list, so the list must not be
            // structurally modified while batches run.
            List<RowDataBo> rowDataBoList = syncSuccessConfItemEntityRowList.subList(fromIndex, toIndex);

            Map<Object, String> idVsNumMap = new HashMap<>(16);
            // Each service receives a map from primary key to the row's "number" field value. The
            // value is cast to String, and a duplicate key keeps the last row's value.
            rowDataBoList.forEach(rowDataBo -> idVsNumMap.put(rowDataBo.getPkId(), (String) ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), "number")));

            LOG.info("batchSyncPostProcess invokeBizService start,serviceNumber={},entityNumber={},idVsNumMap={}", confItemMicroserviceInfo.getServiceNumber(), confItemEntityBo.getEntityNumber(), idVsNumMap);
            long startTime = System.currentTimeMillis();
            // Lowercasing with Locale.ROOT keeps the cloud number independent of the default
            // locale's casing rules. The service receives the entity number and the ID map as its
            // two arguments.
            HRMServiceResult hrmServiceResult = (HRMServiceResult) MSServiceHelper.invokeCommonService(confItemMicroserviceInfo.getCloudNumber().toLowerCase(Locale.ROOT)
                    , confItemMicroserviceInfo.getAppNumber()
                    , confItemMicroserviceInfo.getServiceNumber(), confItemMicroserviceInfo.getMethodName(), new Object[]{confItemEntityBo.getEntityNumber(), idVsNumMap});
            LOG.info("batchSyncPostProcess,invokeBizService,end,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), System.currentTimeMillis() - startTime);
            // Runs once per batch, so the errors from every page accumulate in the same retMap.
            assemblyPostMicroserviceSyncRetMap(confItemEntityBo.getEntityNumber(), retMap, hrmServiceResult, confItemMicroserviceInfo);
        }
    }

    /**
     * A successful result records nothing. A failed result with no per-row data throws, which
     * aborts all remaining work in the calling chain. A failed result with per-row data records
     * each ID's message wrapped in this service's description.
     */
    private void assemblyPostMicroserviceSyncRetMap(String entityNumber, Map<Object, String> retMap, HRMServiceResult hrmServiceResult, ConfItemMicroserviceInfo confItemMicroserviceInfo) {
        if (!hrmServiceResult.isSuccess()) {
            // The return data is cast unchecked to a map from row key to error text.
            Map<Object, String> returnErrDataMap = (Map<Object, String>) hrmServiceResult.getReturnData();
            if (ObjectUtils.isEmpty(returnErrDataMap)) {
                throw new HDTCBizException(MessageFormat.format(ResManager.loadKDString("实体{0}后置服务{1}异常，异常信息：{2}。", "ConfigItemDomainServiceImpl_6", "hdtc-hrcc-business", new Object[0]), entityNumber, confItemMicroserviceInfo.getDescription(), hrmServiceResult.getMessage()));
            } else {
                String errMsgPattern = ResManager.loadKDString("“{0}”处理错误信息：{1}。", "ConfigItemDomainServiceImpl_7", "hdtc-hrcc-business", new Object[0]);
                for (Map.Entry<Object, String> errMap : returnErrDataMap.entrySet()) {
                    Object idObj = errMap.getKey();
                    // When an ID already has text from an earlier batch or service, the new text
                    // is appended after a CRLF. The combined string is then wrapped again in this
                    // service's pattern, so an earlier service's formatted text ends up nested
                    // inside the later one.
                    String errMsg = retMap.get(idObj);
                    if (StringUtils.isNotEmpty(errMsg)) {
                        errMsg += ("\r\n" + errMap.getValue());
                    } else {
                        errMsg = errMap.getValue();
                    }
                    retMap.put(idObj, MessageFormat.format(errMsgPattern, confItemMicroserviceInfo.getDescription(), errMsg));
                }
            }
        }
    }

    /**
     * 同步配置项主实体以及关联实体所有数据
     *
     * @param confItemEntityBo      配置项主实体
     * @param confItemValidBo       配置项实体信息校验器
     * @param allValidFailRowDataPkIdSet 校验失败单据ID列表
     */
    private String syncConfItemData(MainEntityBo confItemEntityBo, ConfItemValidBo confItemValidBo, Set<Object> allValidFailRowDataPkIdSet) {
        // The order of steps matters. Related entities get their IDs resolved first, then the main
        // entity's IDs are rewritten using that mapping. Next, history failures are merged into
        // the failed set and related rows' non-ID references are translated. Only then are related
        // and main data written, each step excluding failed rows. The method returns the collected
        // history-version messages.
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        confItemEntityNumSet.add(confItemEntityBo.getEntityNumber());

        // 配置项的子实体关系对象
        DynamicObject[] subEntityRelationArr = getConfItemSubEntityRelation(confItemEntityBo.getEntityNumber());

        // 获取配置项主子实体的keyFields
        Map<String, String> entityKeyFieldsMap = getConfItemAndRelEntityKeyFieldsMap(relEntityBoList);

        // 需要全版本数据的错误提示信息
        StringBuilder hisNeedAllVerDataErrCueMsgSb = new StringBuilder();

        // Produces, per entity number, a map from incoming data ID to database ID for the related
        // entities.
        Map<String, Map<Object, Object>> allRelEntityDataIdVsDbIdMap = upRelEntityDataIdInPacket(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet, entityKeyFieldsMap, hisNeedAllVerDataErrCueMsgSb, subEntityRelationArr);

        // The last constructor argument is false for the main entity here and true for each
        // related entity in upRelEntityDataIdInPacket.
        RowDataUpParamBo confItemRowDataUpParamBo = new RowDataUpParamBo(confItemEntityBo.getEntityNumber(), confItemEntityBo.getEntityNumber(),
                confItemEntityBo.getRowDataBoList(), false);
        confItemRowDataUpParamBo.setEntityHisEventBoList(confItemEntityBo.getHisEventBoList())
                .setEntityCtrlRelTableBoList(confItemEntityBo.getCtrlRelTableBoList())
                .setHisMod(confItemEntityBo.getHisMod())
                .setNeedAllHis(confItemEntityBo.getNeedAllHis())
                .setControlMod(confItemEntityBo.getControlMod())
                .setKeyFields(entityKeyFieldsMap.get(confItemEntityBo.getEntityNumber()));
        confItemRowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
        confItemRowDataUpParamBo.setRelF7ProVsF7EntityNumMap(confItemEntityBo.getRelF7ProVsF7EntityNumMap());

        // 需要把该实体与关联实体的外键关系数据传输过去
        if (!ObjectUtils.isEmpty(allRelEntityDataIdVsDbIdMap)) {
            // Merges the related entities' ID mappings into the main parameter, so references from
            // main rows to related data can be translated to database IDs.
            confItemRowDataUpParamBo.getAllEntityDataIdVsDbIdMap().putAll(allRelEntityDataIdVsDbIdMap);
        }
        // 该实体下面的所有子实体关系对象
        confItemRowDataUpParamBo.setSubEntityRelationArr(subEntityRelationArr);


        // 1、配置项主实体数据回写真实ID
        updateEntityIdInDataPacket(confItemRowDataUpParamBo, confItemValidBo);

        // Must follow updateEntityIdInDataPacket, because it reads the error IDs, history events
        // and rows that the ID update left in the parameter.
        buildMainEntityHisErrMsg(confItemEntityBo, allValidFailRowDataPkIdSet, hisNeedAllVerDataErrCueMsgSb, confItemRowDataUpParamBo);

        // 同步实体关系各表数据
        ConfigItemSyncEntityDataBean configItemSyncEntityDataBean = new ConfigItemSyncEntityDataBean(confItemEntityBo.getEntityNumber(),
                confItemEntityBo.getEntityNumber(), confItemEntityBo.getRowDataBoList(),
                confItemEntityBo.getHisEventBoList(),
                confItemEntityBo.getCtrlRelTableBoList(), allValidFailRowDataPkIdSet);
        // Built once the ids are rewritten and the history-check failures are in the failed-ID set,
        // because the bean takes its rows and success set when it is built.
        configItemSyncEntityDataBean.setNeedAllHis(confItemEntityBo.getNeedAllHis());

        // 2、获取到全部的F7即关联实体的关系，识别其中关联实体不是自身的记录，并更新其中的ID真实数据
        updateRelEntityNotIdField(confItemEntityBo, confItemRowDataUpParamBo);

        // 3、同步配置项所有关联实体数据（排除校验失败记录）
        syncRelEntityData(allValidFailRowDataPkIdSet, confItemEntityBo.getRelEntityBoList());

        // 4、同步配置项主体实体数据（排除校验失败记录）
        syncEntityAllData(configItemSyncEntityDataBean);

        return hisNeedAllVerDataErrCueMsgSb.toString();
    }

    /**
     * Rewrites related rows' fields that hold another entity's ID but are not ID properties. A
     * field is rewritten only when the main parameter maps its name to a source entity whose ID
     * map contains a non-empty database ID for the field's value. For example, a field whose
     * source entity maps 100 to 555 changes from 100 to 555, and unmapped values stay as they are.
     */
    private void updateRelEntityNotIdField(MainEntityBo confItemEntityBo, RowDataUpParamBo confItemRowDataUpParamBo) {
        Map<String, Map<String, String>> relSbuEntityNotIdProVsSourceEntityNumMap = confItemRowDataUpParamBo.getRelSbuEntityNotIdProVsSourceEntityNumMap();
        Map<String, Map<Object, Object>> allEntityDataIdVsDbIdMap = confItemRowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        for (RelEntityBo relEntityBo : confItemEntityBo.getRelEntityBoList()) {
            Map<String, String> relSubEntityProVsSourceEntityNumMap = relSbuEntityNotIdProVsSourceEntityNumMap.get(relEntityBo.getEntityNumber());
            if (ObjectUtils.isEmpty(relSubEntityProVsSourceEntityNumMap)) {
                continue;
            }
            List<RowDataBo> relEntityBoRowDataBoList = relEntityBo.getRowDataBoList();
            for (RowDataBo rowDataBo : relEntityBoRowDataBoList) {
                for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                    String sourceEntityNum = relSubEntityProVsSourceEntityNumMap.get(fieldBo.getFieldName());
                    // Fields with no source entity are skipped; a field that refers to the main
                    // entity takes the main rows' database ids, mapped after the related entities.
                    if (StringUtils.isEmpty(sourceEntityNum)) {
                        continue;
                    }
                    Map<Object, Object> sourceEntityDataIdVsDbIdMap = allEntityDataIdVsDbIdMap.get(sourceEntityNum);
                    if (ObjectUtils.isEmpty(sourceEntityDataIdVsDbIdMap)) {
                        continue;
                    }
                    // A basedata field refers by its referenced id, other fields by their value.
                    if (fieldBo.getRelF7IdVal() != null && !ObjectUtils.isEmpty(sourceEntityDataIdVsDbIdMap.get(fieldBo.getRelF7IdVal()))) {
                        fieldBo.setRelF7IdVal(sourceEntityDataIdVsDbIdMap.get(fieldBo.getRelF7IdVal()));
                    } else if (!ObjectUtils.isEmpty(sourceEntityDataIdVsDbIdMap.get(fieldBo.getFieldValue()))) {
                        fieldBo.setFieldValue(sourceEntityDataIdVsDbIdMap.get(fieldBo.getFieldValue()));
                    }
                }
            }
        }
    }

    /**
     * Adds the main entity's history-check failures to the shared failed set. It then replaces the
     * entity's history events and rows with those held by the parameter, so later steps and the
     * success count use the updated lists.
     */
    private void buildMainEntityHisErrMsg(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet, StringBuilder hisNeedAllVerDataErrCueMsgSb, RowDataUpParamBo rowDataUpParamBo) {
        // 汇总错误记录ID
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        confItemEntityBo.setHisEventBoList(rowDataUpParamBo.getEntityHisEventBoList());
        confItemEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());

        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    /**
     * 关联实体数据回写真实Id
     *
     * @param confItemEntityBo        实体信息实体对象
     * @param confItemValidBo         配置项实体信息校验器
     * @param allValidFailRowDataPkIdSet   整体单据的校验错误记录
     * @param entityKeyFieldsMap      配置项主实体及所有关联实体的KeyFields集合
     * @param hisNeedAllVerDataErrCueMsgSb 需要全版本数据的错误记录提示信息
     * @param subEntityRelationArr    子实体关系对象
     * @return 关联实体数据ID与数据库ID的映射
     */
    private Map<String, Map<Object, Object>> upRelEntityDataIdInPacket(MainEntityBo confItemEntityBo, ConfItemValidBo confItemValidBo, Set<Object> allValidFailRowDataPkIdSet,
                                                                       Map<String, String> entityKeyFieldsMap, StringBuilder hisNeedAllVerDataErrCueMsgSb,
                                                                       DynamicObject[] subEntityRelationArr) {
        // 所有关联实体
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        // Each related entity gets its own parameter object, but all of them share the main
        // entity's related-entity list and sub-entity relations. putAll means a later related
        // entity's mapping for the same entity number replaces an earlier one.
        Map<String, Map<Object, Object>> allRelEntityDataIdVsDbIdMap = new HashMap<>(16);
        // 逐个关联实体回写真实Id
        for (RelEntityBo relEntityBo : relEntityBoList) {
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            List<HisEventBo> relEntityHisEventBoList = relEntityBo.getHisEventBoList();
            String relEntityNumber = relEntityBo.getEntityNumber();
            // The parent entity number comes from the related entity, while the config-item number
            // is the main entity's number.
            RowDataUpParamBo rowDataUpParamBo = new RowDataUpParamBo(relEntityBo.getEntityNumber(), confItemEntityBo.getEntityNumber(), relEntityRowDataBoList, true);
            rowDataUpParamBo.setEntityHisEventBoList(relEntityHisEventBoList)
                    .setParentEntityNumber(relEntityBo.getParentEntity())
                    .setHisMod(relEntityBo.getHisMod())
                    .setNeedAllHis(relEntityBo.getNeedAllHis())
                    .setControlMod(relEntityBo.getControlMod())
                    .setKeyFields(entityKeyFieldsMap.get(relEntityNumber));
            rowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
            rowDataUpParamBo.setRelF7ProVsF7EntityNumMap(relEntityBo.getRelF7ProVsF7EntityNumMap());
            rowDataUpParamBo.setSubEntityRelationArr(subEntityRelationArr);
            rowDataUpParamBo.setEntityCtrlRelTableBoList(relEntityBo.getCtrlRelTableBoList());

            // Resolves this related entity's database IDs; the resulting mapping is gathered only
            // when it is non-empty.
            updateEntityIdInDataPacket(rowDataUpParamBo, confItemValidBo);
            if (!ObjectUtils.isEmpty(rowDataUpParamBo.getAllEntityDataIdVsDbIdMap())) {
                allRelEntityDataIdVsDbIdMap.putAll(rowDataUpParamBo.getAllEntityDataIdVsDbIdMap());
            }
            // Records this related entity's history-check failures and messages into the shared
            // set and builder before the next related entity is handled.
            buildRelEntityHisErrMsg(allValidFailRowDataPkIdSet, hisNeedAllVerDataErrCueMsgSb, relEntityBo, rowDataUpParamBo);
        }
        return allRelEntityDataIdVsDbIdMap;
    }

    /**
     * 配置项领域服务
     */
    /**
     * 构建历史需要全量版本的关联实体的错误提示信息
     *
     * @param allValidFailRowDataPkIdSet   所有校验失败的行数据id列表
     * @param hisNeedAllVerDataErrCueMsgSb 所有校验失败的提示信息
     * @param relEntityBo               关联实体对象
     * @param rowDataUpParamBo             更新参数Bo对象
     */
    private void buildRelEntityHisErrMsg(Set<Object> allValidFailRowDataPkIdSet, StringBuilder hisNeedAllVerDataErrCueMsgSb,
                                         RelEntityBo relEntityBo,
                                         RowDataUpParamBo rowDataUpParamBo) {
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        relEntityBo.setHisEventBoList(rowDataUpParamBo.getEntityHisEventBoList());
        relEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());
        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    /**
     * 同步关联实体数据
     *
     * @param allValidFailRowDataPkIdSet 所有校验失败行数据
     * @param relEntityBoList            关联实体对象
     */
    private void syncRelEntityData(Set<Object> allValidFailRowDataPkIdSet, List<RelEntityBo> relEntityBoList) {
        for (RelEntityBo relEntityBo : relEntityBoList) {
            String relEntityNumber = relEntityBo.getEntityNumber();
            ConfigItemSyncEntityDataBean configItemSyncEntityDataBean = new ConfigItemSyncEntityDataBean(
                    relEntityBo.getConfItemEntityNumber(), relEntityNumber, relEntityBo.getRowDataBoList(),
                    relEntityBo.getHisEventBoList(), relEntityBo.getCtrlRelTableBoList(),
                    allValidFailRowDataPkIdSet
            );
            configItemSyncEntityDataBean.setNeedAllHis(relEntityBo.getNeedAllHis());
            syncEntityAllData(configItemSyncEntityDataBean);
        }
    }

    /**
     * 获取配置项实体和关联实体编码与键字段对象
     *
     * @param relEntityBoList 关联实体对象
     * @return 实体编码与键字段映射
     */
    private Map<String, String> getConfItemAndRelEntityKeyFieldsMap(List<RelEntityBo> relEntityBoList) {
        Map<String, String> entityKeyFieldsMap = new HashMap(16);
        if (CollectionUtils.isEmpty(confItemEntityNumSet)) {
            return entityKeyFieldsMap;
        }
        Set<String> relEntityNumberSet = new HashSet<>(16);
        Set<String> relParentEntityNumberSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(relEntityBoList)) {
            for (RelEntityBo relEntityBo : relEntityBoList) {
                relEntityNumberSet.add(relEntityBo.getEntityNumber());
                relParentEntityNumberSet.add(relEntityBo.getParentEntity());
            }
        }
        List<DynamicObject> confItemDynList = configItemEntityService.queryOriginalList("id,number,keyfields",
                new QFilter[]{new QFilter("number", "in", confItemEntityNumSet), ENABLE_FILTER});
        if (CollectionUtils.isNotEmpty(confItemDynList)) {
            entityKeyFieldsMap.putAll(confItemDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
        }
        if (CollectionUtils.isNotEmpty(relParentEntityNumberSet)) {
            QFilter relEntityFilter = new QFilter("relentity.number", "in", relEntityNumberSet);
            relEntityFilter.and(new QFilter("configitem.enable", "=", "1"))
                    .and(new QFilter("sourceentity.number", "in", relParentEntityNumberSet));
            List<DynamicObject> relEntityDynList = relEntityConfService.queryOriginalList("id,relentity.number,keyfields",
                    new QFilter[]{relEntityFilter});
            if (CollectionUtils.isNotEmpty(relEntityDynList)) {
                entityKeyFieldsMap.putAll(relEntityDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("relentity.number"), dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
            }
        }
        return entityKeyFieldsMap;
    }

    /**
     * 同步单个导入实体数据
     *
     * @param configItemSyncEntityDataBean 配置项同步实体数据Bean对象
     */
    private void syncEntityAllData(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean) {
        String entityNumber = configItemSyncEntityDataBean.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBean.getEntityRowDataBoList();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        Set<Object> allValidFailRowDataPkIdSet = configItemSyncEntityDataBean.getAllValidFailRowDataPkIdSet();
        LOG.info("syncEntityAllData,entityNumber={},syncRowData.size={}", entityNumber, entityRowDataBoList.size());
        if (MetadataUtils.hisEntity(entityNumber)) {
            Set<Long> confItemBoIdSet = new HashSet<>(16);
            entityRowDataBoList.stream().filter(rowDataBo -> !allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId())).forEach(rowDataBo -> confItemBoIdSet.add(idToLong(rowDataBo.getPkId())));
            // 同步历史事件
            syncHisEventData(configItemSyncEntityDataBean, confItemBoIdSet);
        }
        EntityBo entityBo = new EntityBo(entityNumber);
        syncCtrEntityData(configItemSyncEntityDataBean);
        // 同步实体数据
        QFilter entityDelFilter = getEntityDelFilter(configItemSyncEntityDataBean, entityBo);
        if (MetadataUtils.hisEntity(entityNumber) && entityDelFilter != null) {
            Set<Long> boIdSet = entityRowDataBoList.stream().map(RowDataBo::getBoId).collect(Collectors.toSet());
            entityDelFilter.or(new QFilter("boid", "in", boIdSet));
        }
        syncEntityItselfData(configItemSyncEntityDataBean, entityDelFilter, entityBo);
        LOG.info("syncEntityAllData,entityNumber={},entityRowDataBoList.size={},cost={}ms", entityNumber,
                entityRowDataBoList.size(), System.currentTimeMillis() - startTime);
    }

    /**
     * 写入实体控制引用数据
     *
     * @param configItemSyncEntityDataBean 配置项同步实体数据Bean对象
     */
    private void syncCtrEntityData(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean) {
        if (!MetadataUtils.checkBaseDataCtrl(configItemSyncEntityDataBean.getEntityNumber()) ||
                CollectionUtils.isEmpty(configItemSyncEntityDataBean.getEntityRowDataBoList())) {
            return;
        }
        List<CtrlRelTableBo> entityCtrlRelTableBoList = configItemSyncEntityDataBean.getEntityCtrlRelTableBoList();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)) {
            return;
        }
        StringBuilder saveSqlSb = new StringBuilder();
        String entityNumber = configItemSyncEntityDataBean.getEntityNumber();
        DBRoute dbRoute = DBRoute.of(MetadataUtils.getMainEntityType(entityNumber).getDBRouteKey());
        for (CtrlRelTableBo ctrlRelTableBo : entityCtrlRelTableBoList) {
            String dataSql = ctrlRelTableBo.getKsql();
            if (!HRStringUtils.isEmpty(dataSql) && canInsertCtrSql(configItemSyncEntityDataBean, dataSql)) {
                saveSqlSb.append(dataSql).append("\r\n");
            }
        }
        // 删除数据
        delOldCtrTableData(dbRoute, configItemSyncEntityDataBean);
        if (HRStringUtils.isNotEmpty(saveSqlSb.toString())) {
            long syncCtrSqlStartTime = System.currentTimeMillis();
            executeSql(dbRoute, saveSqlSb);
            LOG.info("syncCtrEntityData,entityNumber={},cost={}ms", configItemSyncEntityDataBean.getEntityNumber(),
                    System.currentTimeMillis() - syncCtrSqlStartTime);
        }
    }

    /**
     * 判断是否可以插入：管控数据不属于校验失败的数据
     */
    private boolean canInsertCtrSql(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean, String dataSql) {
        boolean canInsert = true;
        for (Object pkId : configItemSyncEntityDataBean.getAllValidFailRowDataPkIdSet()) {
            if (dataSql.contains(pkId + ",")) {
                canInsert = false;
                break;
            }
        }
        return canInsert;
    }

    /**
     * 更新单个实体编码的ID给表包
     *
     * @param rowDataUpParamBo 更新参数Bo对象
     * @param confItemValidBo  配置项校验条件对象
     * @return 所有实体数据ID与数据库ID映射
     */
    private Map<String, Map<Object, Object>> updateEntityIdInDataPacket(RowDataUpParamBo rowDataUpParamBo, ConfItemValidBo confItemValidBo) {
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        }
        Set<Object> pkIdSet = new HashSet<>(16);
        Map<String, Set<Object>> keyFieldMap = new HashMap<>(16);
        getKeyFieldValue(entityRowDataBoList, keyFieldSet, pkIdSet, keyFieldMap);
        QFilter[] filterArr = getUpEntityFilter(rowDataUpParamBo, pkIdSet, keyFieldMap);
        String selectFields = "id," + String.join(",", keyFieldSet);
        if (keyFieldSet.contains("id")) {
            selectFields = String.join(",", keyFieldSet);
        }
        if (rowDataUpParamBo.getHisMod()) {
            selectFields += "," + "boid" + "," + "iscurrentversion";
        }
        List<DynamicObject> dbEntityDynList = getEntityDynListFromDb(entityNumber, selectFields, filterArr);
        if (CollectionUtils.isEmpty(dbEntityDynList)) {
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
            // 更新分类F7字段的值
            updateEntityRelItemClassF7Id(rowDataUpParamBo);
            return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        }
        // 比较是否部分ID一致，更新包里的ID
        compareMainEntityAndUpId(rowDataUpParamBo, dbEntityDynList, confItemValidBo);
        if (rowDataUpParamBo.getControlMod()) {
            // 存在控制规则生效，更新控制规则的引用值
            upCtrRelTableData(rowDataUpParamBo);
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
        }
        if (rowDataUpParamBo.getHisMod() && !rowDataUpParamBo.getNeedAllHis()) {
            upHisEventData(rowDataUpParamBo);
        }
        return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
    }

    /**
     * 更新分类基础资料实体F7ID值
     *
     * @param rowDataUpParamBo 更新参数Bo对象
     */
    private void updateEntityRelItemClassF7Id(RowDataUpParamBo rowDataUpParamBo) {
        if (rowDataUpParamBo.getRelEntity()) {
            // 关联实体不需要重复判断
            return;
        }
        Map<String, String> confItemF7ProVsF7EntityNumMap = rowDataUpParamBo.getRelF7ProVsF7EntityNumMap();
        // 分类关联实体值对象
        Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap = new HashMap(16);
        List<RelEntityBo> relEntityBoList = rowDataUpParamBo.getRelEntityBoList();
        relEntityBoList.forEach(relEntityBo -> relEntityNumVsRowDataListMap.put(relEntityBo.getEntityNumber(),
                relEntityBo.getRowDataBoList()));
        // 主表实体值对象
        List<RowDataBo> rowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        for (Map.Entry<String, String> f7Entry : confItemF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String f7EntityNumber = f7Entry.getValue();
            List<RowDataBo> relEntityRowDataBoList = relEntityNumVsRowDataListMap.get(f7EntityNumber);
            boolean f7ItemClass = MetadataUtils.isF7ItemClass(rowDataUpParamBo.getEntityNumber(), f7ProName);
            if (!f7ItemClass &&
                    (CollectionUtils.isEmpty(relEntityRowDataBoList) || rowDataUpParamBo.getRelEntity())) {
                continue;
            }
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber());
            compareItemClassF7Up(relEntityNumVsRowDataListMap, rowDataBoList, f7ProName, relEntityRowDataBoList,
                    mainEntityType);
        }
    }

    /**
     * 比较分类并更新
     */
    private void compareItemClassF7Up(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                      List<RowDataBo> rowDataBoList, String f7ProName, List<RowDataBo> relEntityRowDataBoList,
                                      MainEntityType mainEntityType) {
        boolean f7ItemClass = MetadataUtils.isF7ItemClass(mainEntityType.getName(), f7ProName);
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String mainFieldName = fieldBo.getFieldName();
                if (StringUtils.equals(f7ProName, mainFieldName) &&
                        StringUtils.equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getByType(), fieldBo.getFieldType())) {
                    if (f7ItemClass) {
                        // 分类
                        relEntityRowDataBoList = getItemClassRowDataList(relEntityNumVsRowDataListMap, f7ProName,
                                mainEntityType, rowDataBo);
                        if (relEntityRowDataBoList == null) {
                            continue;
                        }
                    }
                    Map<String, Object> mainRelF7Map =
                            ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    Object mainPkId = mainRelF7Map.get("id");
                    Object mainNumber = mainRelF7Map.get("number");
                    if (mainNumber == null) {
                        continue;
                    }
                    // 开始更新对应
                    compareFromRelEntityAndUpRelClassF7Val(relEntityRowDataBoList, fieldBo, mainPkId, mainNumber);
                } else if (StringUtils.equals(EntityPropertyTypeEnum.ENTRY_PROP.getByType(), fieldBo.getFieldType()) ||
                        StringUtils.equals(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType(), fieldBo.getFieldType())) {
                    // 遍历分录
                    compareItemClassF7Up(relEntityNumVsRowDataListMap,
                            ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), f7ProName,
                            relEntityRowDataBoList, mainEntityType);
                }
            }
        }
    }

    /**
     * 获取分类对应实体的行数据列表
     */
    private List<RowDataBo> getItemClassRowDataList(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                                    String f7ProName, MainEntityType mainEntityType,
                                                    RowDataBo rowDataBo) {
        String typePropName =
                ((ItemClassProp) MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType,
                        f7ProName)).getTypePropName();
        List<Object> itemClassEntityNumList =
                ConfItemUtils.getFieldIdValueByPropName(rowDataBo.getFieldBoList(),
                        typePropName);
        if (CollectionUtils.isEmpty(itemClassEntityNumList)) {
            return null;
        }
        String itemClassEntityNumber = (String) itemClassEntityNumList.get(0);
        return relEntityNumVsRowDataListMap.get(itemClassEntityNumber);
    }

    /**
     * 从关联实体对象中查找对应的关联基础资料分类F7值并赋值导入实体对象、表包里
     *
     * @param mainPkId   导入实体F7实体主键ID
     * @param mainNumber 导入实体编码值
     */
    private void compareFromRelEntityAndUpRelClassF7Val(List<RowDataBo> relEntityRowDataBoList, FieldBo fieldBo,
                                                        Object mainPkId, Object mainNumber) {
        for (RowDataBo relRowDataBo : relEntityRowDataBoList) {
            Object pkId = relRowDataBo.getPkId();
            if (mainPkId.equals(pkId)) {
                // 已经查到对应的，跳出循环
                break;
            }
            Object relEntityNumVal =
                    ConfItemUtils.getFieldValueByPropName(relRowDataBo.getFieldBoList(),
                            "number");
            if (relEntityNumVal == null) {
                continue;
            }
            Long boId = relRowDataBo.getBoId();
            if (mainNumber.equals(relEntityNumVal)) {
                List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
                for (FieldBo mainF7FieldBo : fieldBoList) {
                    if (StringUtils.equals(mainF7FieldBo.getFieldName(),
                            "id") && boId != null && Long.parseLong(pkId + "") == boId) {
                        mainF7FieldBo.setFieldValue(pkId);
                    } else if (StringUtils.equals(mainF7FieldBo.getFieldName(), "id")) {
                        mainF7FieldBo.setFieldValue(pkId);
                    }
                }
                fieldBo.setFieldValue(fieldBoList);
                fieldBo.setRelF7IdVal(pkId);
            }
        }
    }

    /**
     * 更新数据控制引用关联的F7值
     *
     * @param rowDataUpParamBo 更新参数Bo对象
     * @param confItemValidBo  配置项校验条件对象
     */
    private void upCtrRelF7OrgIdData(RowDataUpParamBo rowDataUpParamBo, ConfItemValidBo confItemValidBo) {
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        Map<Object, Object> relOrgF7OldIdVsNewIdMap = confItemValidBo.getRelOrgF7OldIdVsNewIdMap();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList) || ObjectUtils.isEmpty(relOrgF7OldIdVsNewIdMap)
                || !rowDataUpParamBo.getControlMod()) {
            return;
        }
        replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, relOrgF7OldIdVsNewIdMap);
    }

    /**
     * 将控制规则SQL中的旧ID替换为数据库ID
     */
    public void replaceAllCtrlId(RowDataUpParamBo rowDataUpParamBo, List<CtrlRelTableBo> entityCtrlRelTableBoList, Map<Object, Object> dataIdVsDbIdMap) {
        for (Map.Entry<Object, Object> relF7OrgEntry : dataIdVsDbIdMap.entrySet()) {
            Object dataId = relF7OrgEntry.getKey();
            Object dbId = relF7OrgEntry.getValue();
            if (dataId == null || dbId == null || rowDataUpParamBo.getCheErrPkIdSet().contains(dataId)) {
                continue;
            }
            // ctrl更新
            for (CtrlRelTableBo ctrlRelTableBo : entityCtrlRelTableBoList) {
                if (StringUtils.isEmpty(ctrlRelTableBo.getKsql())) {
                    continue;
                }
                String ksql = ctrlRelTableBo.getKsql();
                ksql = ksql.replaceAll(SPLIT_EQUAL_EMPTY + dataId.toString() + ";", SPLIT_EQUAL_EMPTY + dbId.toString() + ";");
                ksql = ksql.replaceAll(SPLIT_EQUAL_EMPTY + dataId.toString() + " ", SPLIT_EQUAL_EMPTY + dbId.toString() + " ");
                ksql = ksql.replaceAll("\\(" + dataId.toString() + ",", "(" + dbId.toString() + ",");
                ksql = ksql.replaceAll("," + dataId.toString() + ",", "," + dbId.toString() + ",");
                ctrlRelTableBo.setKsql(ksql);
            }
        }
    }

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
        Set<Long> needUpBizEventIdSet = new HashSet<>(16);
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        // 2. 更新版本事件的vid为数据库id, 并收集关联的业务事件id
        updateVerEventRowData(entityHisEventBoList, needUpBizEventIdSet, dataIdVsDbIdMap);
        // 3. 处理needUpBizEventIdSet中的业务事件, boid更新为数据库id
        updateBizEventRowData(entityHisEventBoList, needUpBizEventIdSet, dataIdVsDbIdMap);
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
    private void updateBizEventRowData(List<HisEventBo> entityHisEventBoList, Set<Long> needUpBizEventIdSet, Map<Object, Object> packetPkIdVsDbPkIdMap) {
        // Returning early also covers the case where no version event matched the map.
        if (CollectionUtils.isEmpty(needUpBizEventIdSet)) {
            return;
        }
        for (HisEventBo hisEventBo : entityHisEventBoList) {
            String hisEventType = hisEventBo.getHisEventType();
            // 处理业务事件
            if (HisEventEntityTypeEnum.BIZ_EVENT_TYPE.getType().equals(hisEventType)) {
                List<RowDataBo> bizHisEventRowDataBoList = hisEventBo.getRowDataBoList();
                for (RowDataBo rowDataBo : bizHisEventRowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    if (!needUpBizEventIdSet.contains(idToLong(rowDataBo.getPkId()))) {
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
            // is appended once at the end, as getDbKeyFieldsValVsIdMap does.
            for (String keyFieldProName : keyFieldSet) {
                Object keyFieldProValue = ConfItemUtils.getFieldValueByPropName(fieldBoList, keyFieldProName);
                dataKeyFieldsValue.append(keyFieldProValue);
            }
            if (hisMod) {
                dataKeyFieldsValue.append(ConfItemUtils.getFieldValueByPropName(fieldBoList, "iscurrentversion"));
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
                // Only rows whose iscurrentversion is "1" (the package form of a boolean) add an
                // old id to database id pair. upEntityBoId then applies these pairs to the boid of
                // every row, including rows that were not matched.
                if (hisMod && "iscurrentversion".equals(fieldBo.getFieldName()) && "1".equals(fieldValue)) {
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
        // iscurrentversion is appended once at the end, as "1" or "0" like the package value, and
        // the resulting string is the lookup key used by updateEntityDataId.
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
                    dbKeyFieldsValue.append(dbEntityDyn.get(proName));
                }
            }
            if (hisMod) {
                dbKeyFieldsValue.append(dbEntityDyn.getBoolean("iscurrentversion") ? "1" : "0");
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

    /*
     * Synchronises imported configuration-item data into the local database: it builds delete filters
     * from configured key fields, deletes old rows from control tables, replaces history-model event
     * data, and writes backup SQL in batches. It also reads an exported data file from a temp URL into
     * a MainEntityBo and saves entity objects in pages. The instance field confItemKeyFieldMap is
     * shared state. initBeforeHandleConfItemData must create it before initConfItemKeyField fills it
     * and before getEntityDelFilter reads it, or those calls fail on a null map. History sync runs in
     * a fixed order: assemble business events, version events and events, write the backup, delete the
     * old rows, then save the new ones.
     */
    /**
     * One instance carries the key-field cache from initialisation to use, so the same instance must
     * be used for the whole import. The application service is resolved through ServiceFactory when
     * the instance is constructed.
     */
    /**
     * 获取要删除的的过滤条件
     * 从映射关系中获取关键字段
     *
     * @param configItemSyncEntityDataBean
     * @param entityBo                     实体BO
     * @return
     */
    private QFilter getEntityDelFilter(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                       EntityBo entityBo) {
        // Builds the filter that selects the existing rows of one entity that the incoming rows
        // replace. It returns null when the bean has no rows, so callers must allow for no filter.
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBean.getEntityRowDataBoList();
        String entityNumber = configItemSyncEntityDataBean.getEntityNumber();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return null;
        }
        // The key fields come from the cache under the entity number. If the entity has no entry,
        // keyFields is null and keyFieldSet stays empty, and EntityBo builds the filter from an
        // empty key set.
        String keyFields = confItemKeyFieldMap.get(entityNumber);
        boolean isHisModEntity = MetadataUtils.hisEntity(entityNumber);
        // 获取关键字段
        Set<String> keyFieldSet = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(keyFields)) {
            // Key fields are stored comma-separated. For example "number,,name" splits to
            // "number", "" and "name", the empty part is filtered out, and the set becomes
            // {number, name}.
            String[] keyFieldArr = keyFields.split(",");
            if (!ObjectUtils.isEmpty(keyFieldArr)) {
                Arrays.stream(keyFieldArr).filter(HRStringUtils::isNotEmpty).forEach(keyFieldSet::add);
            }
        }
        // The history-model flag and the bean's needAllHis flag are passed on unchanged; EntityBo
        // decides how they shape the filter.
        return entityBo.getEntityKeyFieldFilter(entityRowDataBoList, keyFieldSet,
            isHisModEntity, configItemSyncEntityDataBean.getNeedAllHis());
    }

    /**
     * 删除旧的管控数据
     *
     * @param dbRoute
     * @param configItemSyncEntityDataBean
     */
    private void delOldCtrTableData(DBRoute dbRoute,
                                    ConfigItemSyncEntityDataBean configItemSyncEntityDataBean) {
        // For every TransferCtrExtEnum value, deletes the rows of the control table named
        // main-table alias plus that value's suffix whose extension field holds one of the
        // successfully validated primary keys.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(configItemSyncEntityDataBean.getEntityNumber());
        String mainTableName = mainEntityType.getAlias();
        Set<Object> allValidSuccessRowDataPkIdSet = configItemSyncEntityDataBean.getAllValidSuccessRowDataPkIdSet();
        // No DELETE is issued without a table alias or without at least one successful primary
        // key, so an empty id list never reaches appendIn.
        if (StringUtils.isEmpty(mainTableName) || CollectionUtils.isEmpty(allValidSuccessRowDataPkIdSet)) {
            return;
        }
        for (TransferCtrExtEnum transferCtrExtEnum : TransferCtrExtEnum.values()) {
            StringBuilder tableDelSqlSb = new StringBuilder();
            // Locale.ROOT keeps the upper-casing of the table name the same whatever the server's
            // default locale is.
            tableDelSqlSb.append("DELETE FROM ").append(mainTableName.toUpperCase(Locale.ROOT))
                .append(transferCtrExtEnum.getExtSuffix()).append(" WHERE ");
            SqlBuilder sqlBuilder = new SqlBuilder().append(tableDelSqlSb.toString());
            // The ids are added through appendIn rather than being concatenated into the SQL text.
            sqlBuilder.appendIn(transferCtrExtEnum.getExtFieldName(), allValidSuccessRowDataPkIdSet.toArray());
            // Each enum value runs as its own statement on the given route; this method handles no
            // transaction.
            DB.execute(dbRoute, sqlBuilder);
        }
    }

    /**
     * 删除旧的管控数据
     *
     * @param dbRoute                  db路由
     * @param ctrlTableVsDataIdMap 表和表中要删除的数据ID
     */
    public void delOldCtrData(DBRoute dbRoute,
                              Map<String, Map<String, List<Object>>> ctrlTableVsDataIdMap) {
        // The outer map key is the control table name, and the inner map maps a column name to the
        // primary keys to delete. A null or empty map issues nothing.
        if (ObjectUtils.isEmpty(ctrlTableVsDataIdMap)) {
            return;
        }
        // 遍历key是管控表名，value是字段和数据主键id集合的map
        for (Map.Entry<String, Map<String, List<Object>>> ctrEntry : ctrlTableVsDataIdMap.entrySet()) {
            String tableName = ctrEntry.getKey();
            StringBuilder tableDelSqlSb = new StringBuilder();
            // Only the table name is upper-cased; column names from the inner map are used as
            // given.
            tableDelSqlSb.append("DELETE FROM ").append(tableName.toUpperCase(Locale.ROOT)).append(" WHERE ");
            SqlBuilder sqlBuilder = new SqlBuilder().append(tableDelSqlSb.toString());
            Map<String, List<Object>> fieldVsIdListMap = ctrEntry.getValue();
            // The statement becomes DELETE FROM TABLE WHERE column IN (ids), the conditions of
            // several columns joined with OR, followed by a statement terminator.
            String logicalOperator = "";
            for (Map.Entry<String, List<Object>> fieldVsIdEntry : fieldVsIdListMap.entrySet()) {
                sqlBuilder.append(logicalOperator);
                sqlBuilder.appendIn(fieldVsIdEntry.getKey(), fieldVsIdEntry.getValue().toArray());
                logicalOperator = " OR ";
            }
            sqlBuilder.append(";\r\n");
            // One DB.execute call per control table.
            DB.execute(dbRoute, sqlBuilder);
        }
    }

    /**
     * executeSql
     *
     * @param dbRoute
     * @param sqlSb
     */
    private void executeSql(DBRoute dbRoute, StringBuilder sqlSb) {
        // Runs the builder's text exactly as assembled by the caller, with no parameters added.
        SqlBuilder sqlBuilder = new SqlBuilder().append(sqlSb.toString());
        DB.execute(dbRoute, sqlBuilder);
    }

    /**
     * 同步历史数据
     * 先删再更新
     */
    private void syncHisEventData(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                  Set<Long> confItemBoIdSet) {
        // Replaces the history event data of the entity's BOIDs. Old rows are deleted before the
        // new business, version and event objects are saved, with backup SQL generated around the
        // write.
        String entityNumber = configItemSyncEntityDataBean.getEntityNumber();
        List<HisEventBo> entityHisEventBoList = configItemSyncEntityDataBean.getEntityHisEventBoList();
        // 非历史实体或无BOID时不处理
        if (!MetadataUtils.hisEntity(entityNumber) || StringUtils.isBlank(entityNumber)
            || CollectionUtils.isEmpty(confItemBoIdSet)) {
            return;
        }
        // The event group of the entity supplies the numbers of its three related entities: event,
        // business event and history (version) event. Without a group there is nothing to sync.
        DynamicObject dyEventGroup = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        if (null == dyEventGroup) {
            return;
        }
        DynamicObject dyEvent = dyEventGroup.getDynamicObject("evententity");
        DynamicObject dyBsEvent = dyEventGroup.getDynamicObject("busevententity");
        DynamicObject dyVersionEvent = dyEventGroup.getDynamicObject("hisevententity");
        String eventEntityNumber = dyEvent.getString("number");
        String bussEventEntityNumber = dyBsEvent.getString("number");
        String versionEventEntityNumber = dyVersionEvent.getString("number");
        LOG.info("ConfigItemDomainServiceImpl.handleHisModData,entityNumber={},eventEntityNumber={},"
                + "bussEventEntityNumber={},versionEventEntityNumber={},entityBoIdSet={}", entityNumber, eventEntityNumber,
            bussEventEntityNumber, versionEventEntityNumber, SerializationUtils.toJsonString(confItemBoIdSet));
        CommonServiceImpl eventServiceHelper = new CommonServiceImpl(eventEntityNumber);
        HRBaseServiceHelper bussEventServiceHelper = new HRBaseServiceHelper(bussEventEntityNumber);
        CommonServiceImpl versionEventServiceHelper = new CommonServiceImpl(versionEventEntityNumber);
        List<RowDataBo> allBussEventBoList = new ArrayList<>(10);
        List<RowDataBo> allVersionEventBoList = new ArrayList<>(10);
        // Splits the incoming history rows by entity number. Business-event and version-event rows
        // are collected into the two lists passed in, and the remaining event rows are returned.
        List<RowDataBo> allEventBoList = buildHisBoList(entityHisEventBoList, bussEventEntityNumber,
            versionEventEntityNumber, allBussEventBoList, allVersionEventBoList);
        // Without business-event rows nothing is deleted or saved, even if version or event rows
        // exist.
        if (CollectionUtils.isEmpty(allBussEventBoList)) {
            return;
        }
        List<DynamicObject> bussEventDynList = new ArrayList<>(10);
        List<DynamicObject> versionEventDynList = new ArrayList<>(10);
        List<DynamicObject> eventDynList = new ArrayList<>(10);
        Set<Long> bussEventIdSet = new HashSet<>(16);
        List<Long> versionEventIdList = new ArrayList<>(10);
        List<Long> eventIdList = new ArrayList<>(10);
        Set<Long> eventIdSet = new HashSet<>(16);
        // Must run first. It fills bussEventIdSet and eventIdSet, which the following calls
        // consume.
        assemblyBussEventData(confItemBoIdSet, bussEventServiceHelper, allBussEventBoList,
            bussEventDynList, bussEventIdSet, eventIdSet);
        // Runs after business-event assembly because it receives the business-event ids just
        // collected, together with the link field name busievent.
        assemblyVerAndEventData(versionEventServiceHelper, allVersionEventBoList,
            versionEventDynList, bussEventIdSet, versionEventIdList, "busievent");
        // Must run before the event assembly below. It removes from eventIdSet the events still
        // referenced by business events of other BOIDs, so only events tied to these BOIDs are
        // passed on.
        hisFilterOtherBoEvent(confItemBoIdSet, bussEventServiceHelper, eventIdSet);
        assemblyVerAndEventData(eventServiceHelper, allEventBoList, eventDynList, eventIdSet, eventIdList,
            "id");
        // The version and event id lists are copied into sets, so duplicate ids collapse before
        // they go into the backup bean.
        ConfigItemHisBakSqlBean configItemHisBakSqlBean = new ConfigItemHisBakSqlBean(bussEventEntityNumber,
            versionEventEntityNumber, eventEntityNumber, bussEventIdSet, new HashSet(versionEventIdList),
            new HashSet(eventIdList));
        // The backup step is called before the delete so that it sees the old rows.
        genHisEventBakSqlAndWriteFile(configItemSyncEntityDataBean, configItemHisBakSqlBean);
        // 删除旧历史数据
        delHisModData(entityNumber, new ArrayList<>(confItemBoIdSet));
        // 保存新数据
        bussEventServiceHelper.save(bussEventDynList.toArray(new DynamicObject[0]));
        // Business and version events are always saved, even as empty arrays; events are saved
        // only when some were assembled.
        versionEventServiceHelper.save(versionEventDynList.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(eventDynList)) {
            eventServiceHelper.save(eventDynList.toArray(new DynamicObject[0]));
        }
        // Called after the save, with the same bean of entity numbers and ids.
        genHisEventDelSqlAndUploadSave(configItemSyncEntityDataBean, configItemHisBakSqlBean);
    }

    /**
     * 写入历史事件数据（业务事件、版本事件、事件）的备份sql，备份文件可上传
     */
    private void genHisEventBakSqlAndWriteFile(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                               ConfigItemHisBakSqlBean configItemHisBakSqlBean) {
        batchGenHisEventBakSqlAndWriteFile(configItemSyncEntityDataBean, configItemHisBakSqlBean.getBussEventEntityNumber(), configItemHisBakSqlBean.getBussEventIdSet());
        batchGenHisEventBakSqlAndWriteFile(configItemSyncEntityDataBean, configItemHisBakSqlBean.getVersionEventEntityNumber(), configItemHisBakSqlBean.getVersionEventIdSet());
        batchGenHisEventBakSqlAndWriteFile(configItemSyncEntityDataBean, configItemHisBakSqlBean.getEventEntityNumber(), configItemHisBakSqlBean.getEventIdSet());
        configItemSyncEntityDataBean.setCanUploadSqlFile(true);
    }

    /**
     * 备份文件前插入新写入的历史事件数据的删除sql，再上传备份文件并保存备份记录
     */
    private void genHisEventDelSqlAndUploadSave(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                                ConfigItemHisBakSqlBean configItemHisBakSqlBean) {
        genHisEventDelAndWriteFile(configItemSyncEntityDataBean, configItemHisBakSqlBean.getBussEventEntityNumber(), configItemHisBakSqlBean.getBussEventIdSet());
        genHisEventDelAndWriteFile(configItemSyncEntityDataBean, configItemHisBakSqlBean.getVersionEventEntityNumber(), configItemHisBakSqlBean.getVersionEventIdSet());
        genHisEventDelAndWriteFile(configItemSyncEntityDataBean, configItemHisBakSqlBean.getEventEntityNumber(), configItemHisBakSqlBean.getEventIdSet());
        configItemApplicationService.uploadBakFileAndSaveRecord(configItemSyncEntityDataBean.getConfEntityNumber(), configItemSyncEntityDataBean.getEntityNumber(),
                configItemSyncEntityDataBean.getBakFilePath(), configItemSyncEntityDataBean.getBakEntitySqlFileName(), configItemSyncEntityDataBean.isCanUploadSqlFile());
    }

    /**
     * 返回要删除的历史事件数据的sql语句,并输出到文件中
     *
     * @param configItemSyncEntityDataBean
     * @param hisEntityNumber
     * @param hisEventEntityIdSet
     * @return 备份sql文件名，无数据时返回空串
     */
    public String genHisEventDelAndWriteFile(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                             String hisEntityNumber, Set<Long> hisEventEntityIdSet) {
        // Returns an empty string, and generates nothing, when there are no ids or no history
        // entity number.
        if (CollectionUtils.isEmpty(hisEventEntityIdSet) || StringUtils.isEmpty(hisEntityNumber)) {
            return "";
        }
        // All ids go into one IN filter, with no batching, unlike
        // batchGenHisEventBakSqlAndWriteFile.
        QFilter batchIdFilter = new QFilter("id", "in", hisEventEntityIdSet);
        // The application service generates delete SQL for the matching history rows and writes
        // the backup into the bean's backup path and file.
        configItemApplicationService.genEntityDelSqlAndInsertBakFile(configItemSyncEntityDataBean.getConfEntityNumber(),
            hisEntityNumber, batchIdFilter, configItemSyncEntityDataBean.getBakFilePath(),
            configItemSyncEntityDataBean.getBakEntitySqlFileName());
        // The returned name is the bean's backup file name, the same file the call above wrote to.
        return configItemSyncEntityDataBean.getBakEntitySqlFileName();
    }

    /**
     * 分批生成历史事件数据的备份sql并写入文件
     *
     * @param configItemSyncEntityDataBean
     * @param hisEntityNumber
     * @param hisEntityIdSet
     */
    public void batchGenHisEventBakSqlAndWriteFile(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                                   String hisEntityNumber,
                                                   Set<Long> hisEntityIdSet) {
        // No ids or no entity number means no file is written.
        if (CollectionUtils.isEmpty(hisEntityIdSet) || StringUtils.isEmpty(hisEntityNumber)) {
            return;
        }
        String bakDataSqlFileName = configItemSyncEntityDataBean.getBakEntitySqlFileName();
        // Ids are processed 2000 per call. For example, 4500 ids give batches of 2000, 2000 and
        // 500, and all three calls write to the same bakDataSqlFileName.
        int newBatchSize = 2000;
        Iterator<Long> iterator = hisEntityIdSet.iterator();
        long startTime = System.currentTimeMillis();
        while (iterator.hasNext()) {
            long batchSizeStartTime = System.currentTimeMillis();
            Set<Long> batchSet = new HashSet<>(16);
            // The inner loop stops at 2000 ids or when the shared iterator is exhausted. Because
            // the iterator is never reset, no id is sent twice.
            for (int i = 0; i < newBatchSize && iterator.hasNext(); i++) {
                batchSet.add(iterator.next());
            }
            QFilter batchIdFilter = new QFilter("id", "in", batchSet);
            configItemApplicationService.genBakEntityItselfDataSqlAndWriteIntoFile(
                configItemSyncEntityDataBean.getConfEntityNumber(),
                hisEntityNumber, batchIdFilter, configItemSyncEntityDataBean.getBakFilePath(), bakDataSqlFileName);
            // Logs the time of each batch; the log after the loop gives the total time.
            LOG.info("batchGenHisEntitySql,hisEntityNumber={},batchSet.size={},cost={}ms", hisEntityNumber, batchSet.size(),
                (System.currentTimeMillis() - batchSizeStartTime));
        }
        LOG.info("batchGenHisEntitySql,hisEntityNumber={},hisEntityIdSet.size={},cost={}ms", hisEntityNumber,
            hisEntityIdSet.size(), (System.currentTimeMillis() - startTime));
    }

    /**
     * 构造bo列表
     *
     * @param confItemHisEventBoList 配置项历史事件表bo
     * @param bussEventEntityNumber
     * @param versionEventEntityNumber
     * @param allBussEventBoList
     * @param allVersionEventBoList
     * @return
     */
    private List<RowDataBo> buildHisBoList(List<HisEventBo> confItemHisEventBoList, String bussEventEntityNumber,
                                           String versionEventEntityNumber, List<RowDataBo> allBussEventBoList,
                                           List<RowDataBo> allVersionEventBoList) {
        // Sorts history rows by their entity number into business-event rows, version-event rows
        // and the rest.
        List<RowDataBo> allEventBoList = new ArrayList<>(10);
        for (HisEventBo hisEventBo : confItemHisEventBoList) {
            String hisEventEntityNum = hisEventBo.getHisEventEntityNum();
            // Rows for the same business-event entity from several entries are appended together;
            // an entry with no rows adds nothing.
            if (bussEventEntityNumber.equals(hisEventEntityNum)) {
                List<RowDataBo> rowDataBoList = hisEventBo.getRowDataBoList();
                if (CollectionUtils.isNotEmpty(rowDataBoList)) {
                    allBussEventBoList.addAll(rowDataBoList);
                }
            } else if (versionEventEntityNumber.equals(hisEventEntityNum)) {
                List<RowDataBo> rowDataBoList = hisEventBo.getRowDataBoList();
                if (CollectionUtils.isNotEmpty(rowDataBoList)) {
                    allVersionEventBoList.addAll(rowDataBoList);
                }
            } else {
                // For any other entity number the returned reference is replaced by that entry's
                // list rather than merged. With several such entries the last one is returned.
                allEventBoList = hisEventBo.getRowDataBoList();
            }
        }
        return allEventBoList;
    }

    /**
     * 历史事件引用实体，同一个实体只保留一个活动事件的引用
     *
     * @param entityBoIdSet
     * @param bussEventServiceHelper
     * @param eventIdSet
     */
    private void hisFilterOtherBoEvent(Set<Long> entityBoIdSet,
                                       HRBaseServiceHelper bussEventServiceHelper, Set<Long> eventIdSet) {
        // A null BOID set leaves eventIdSet unchanged.
        if (entityBoIdSet != null) {
            DynamicObject[] dyRestEvent = HisEventEntityRepository.queryBussEventByEventIds(
                bussEventServiceHelper, entityBoIdSet.toArray(new Long[0]), eventIdSet.toArray(new Long[0]));
            // Collects the event field of every business event of other BOIDs that still references
            // one of these event ids. For example, with eventIdSet {1, 2, 3} and returned events {2}, eventIdSet
            // becomes {1, 3}.
            Set<Long> restEventId = Arrays.stream(dyRestEvent)
                .map(dy -> dy.getLong("event")).collect(Collectors.toSet());
            // 在配置项中能删除的事件ID集合 - 过滤掉剩余实体的事件ID = 需要进行删除的事件ID，要和实体BOID保持一致
            eventIdSet.removeAll(restEventId);
        }
    }

    /**
     * 组装业务明细事件数据
     *
     * @param entityBoIdSet          实体配置项上的BOID
     * @param bussEventServiceHelper
     * @param allBussEventBoList    所有的事件DATA数据
     * @param bussEventDynList       返回的业务事件集合
     * @param bussEventIdSet         要更新的业务事件ID集合
     * @param eventIdSet             要更新的业务事件引用ID集合
     */
    private void assemblyBussEventData(Set<Long> entityBoIdSet,
                                       HRBaseServiceHelper bussEventServiceHelper,
                                       List<RowDataBo> allBussEventBoList,
                                       List<DynamicObject> bussEventDynList,
                                       Set<Long> bussEventIdSet,
                                       Set<Long> eventIdSet) {
        // An empty row list adds nothing to any of the output collections.
        if (ObjectUtils.isEmpty(allBussEventBoList)) {
            return;
        }
        EntityBo entityBo = new EntityBo();
        // 只组装BOID属于当前实体配置项的业务事件数据
        for (RowDataBo bussEventRowDataBo : allBussEventBoList) {
            List<FieldBo> fieldBoList = bussEventRowDataBo.getFieldBoList();
            // The BOID stays 0 when a row has no boid field, so such a row is kept only if the
            // BOID set contains 0.
            Long bussEventBoId = 0L;
            for (FieldBo fieldBo : fieldBoList) {
                if ("boid".equals(fieldBo.getFieldName())) {
                    // The first boid field wins, because the loop stops there.
                    bussEventBoId = idToLong(fieldBo.getFieldValue());
                    break;
                }
            }
            // Only rows whose BOID belongs to the current configuration item are turned into
            // objects; other rows are dropped silently.
            if (entityBoIdSet.contains(bussEventBoId)) {
                DynamicObject bussEventDyn = bussEventServiceHelper.generateEmptyDynamicObject();
                // Each row is copied into a fresh empty object of the business-event entity.
                entityBo.boToDynamicObject(bussEventDyn, bussEventRowDataBo);
                bussEventDynList.add(bussEventDyn);
                // The id and event values are read back from the filled object, so both sets
                // reflect the row's own values.
                bussEventIdSet.add(bussEventDyn.getLong("id"));
                eventIdSet.add(idToLong(bussEventDyn.getLong("event")));
            }
        }
    }

    /**
     * 处理配置项数据前的初始化
     *
     * @param retMap retMap
     */
    public void initBeforeHandleConfItemData(Map<String, Object> retMap) {
        // 缓存key是下标对象实体的编码，value是配置的关键字段
        confItemKeyFieldMap = new HashMap<>(16);
        // Each call replaces the key-field cache with a new empty map, dropping entries from an
        // earlier import. retMap starts with code 0 and empty message fields.
        retMap.put("code", 0);
        retMap.put("msg", "");
        retMap.put("dev_msg", "");
    }

    /**
     * 根据导出URL获取文件内容转为对象
     *
     * @param exportUrl
     * @return MainEntityBo
     */
    private MainEntityBo getConfItemImportDataByUrl(String exportUrl) {
        // Returns null if the temp URL gives no content or if reading or parsing fails. Failures
        // are logged, not thrown.
        MainEntityBo mainEntityBo = null;
        TempFileCacheDownloadable.Content cacheContentFromTempContent =
            FileUtils.getCacheContentFromTempUrl(exportUrl);
        if (null != cacheContentFromTempContent) {
            InputStream inputStream = null;
            try {
                long startTime = System.currentTimeMillis();
                inputStream = cacheContentFromTempContent.getInputStream();
                String dataStr = FileUtils.inputStreamToString(inputStream);
                // The whole file is read into one string and parsed by fastjson into a
                // MainEntityBo.
                mainEntityBo = JSON.parseObject(dataStr, MainEntityBo.class);
                LOG.info("initBeforeHandleConfItemData,entityNumber={},cost={}ms",
                    mainEntityBo.getEntityNumber(), (System.currentTimeMillis() - startTime));
            } catch (Exception exception) {
                LOG.error(exception.getMessage(), exception);
            } finally {
                // The stream is closed in finally whether parsing succeeded or not; a close
                // failure is only logged.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    LOG.info("inputStream.close is exception,handleConfItemImportData,exportUrl={}", exportUrl);
                }
            }
        }
        return mainEntityBo;
    }

    /**
     * 初始化关键字段的缓存
     *
     * @param confItemNumber
     */
    private void initConfItemKeyField(String confItemNumber) {
        // 初始化缓存中的关键字段
        CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
        // Looks up the configuration item by number, combined with ENABLE_FILTER, and reads its
        // key fields.
        DynamicObject confItemDyn = confItemService
            .queryOne("id, number,keyfields", new QFilter[]{new QFilter("number", "=", confItemNumber)
                , ENABLE_FILTER});
        // If no item matches, the cache keeps whatever it held before.
        if (confItemDyn == null) {
            return;
        }
        long confItemPkId = confItemDyn.getLong("id");
        // The item's own key fields go in under its number. Each related entity's key fields go in
        // under the related entity's number, and a later duplicate number overwrites an earlier
        // one.
        confItemKeyFieldMap.put(confItemDyn.getString("number"), confItemDyn.getString("keyfields"));
        CommonServiceImpl confItemRelEntityService = new CommonServiceImpl("hrcc_relentityconf");
        List<DynamicObject> configItemRelEntityDynList = confItemRelEntityService
            .queryOriginalList("id,relentity.number,keyfields", new QFilter[]{new QFilter("configitem", "=", confItemPkId)});
        if (!ObjectUtils.isEmpty(configItemRelEntityDynList)) {
            configItemRelEntityDynList.forEach(relDyn -> {
                confItemKeyFieldMap.put(relDyn.getString("relentity.number"), relDyn.getString("keyfields"));
            });
        }
        LOG.info("initConfItemKeyField,confItemKeyFieldMap={}", SerializationUtils.toJsonString(confItemKeyFieldMap));
    }

    /**
     * 批量保存实体数据
     *
     * @param entityService
     * @param newDataDynList 新数据集合
     */
    private void batchSaveEntityData(IBaseEntityService entityService, List<DynamicObject> newDataDynList) {
        // Saves the list in pages of 200 so no single save call receives the whole list.
        // 计算总页数
        int totalPages = (newDataDynList.size() + batchSize - 1) / batchSize;
        LOG.info("newDataDynList.size={},totalPages={}", newDataDynList.size(), totalPages);
        // 逐页处理数据
        for (int i = 0; i < totalPages; i++) {
            // 将每页的数据转换成DynamicObject数组
            int fromIndex = i * batchSize;
            // The last page is cut at the list size. For 450 objects the pages cover 0 to 200, 200
            // to 400 and 400 to 450.
            int toIndex = Math.min(fromIndex + batchSize, newDataDynList.size());
            // subList is a view of the caller's list; it is copied into an array for each save
            // call.
            List<DynamicObject> subList = newDataDynList.subList(fromIndex, toIndex);
            // 将DynamicObject数组保存到数据库
            entityService.save(subList.toArray(new DynamicObject[0]));
        }
    }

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
    /**
     * Config item domain operations: building SQL for control entity tables,
     * querying child and extended/preset config counts, presetting pack schemes,
     * and removing synchronised config items and trees.
     */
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
     * For each row, finds the field named by eventIdField and converts its value with idToLong.
     * When that id is in bussEventIdSet, builds a fresh dynamic object from the row, appends it to
     * eventDynList and appends its id to versionEventIdList, so both output lists stay in the same
     * order.
     */
    private void assemblyVerAndEventData(CommonServiceImpl eventServiceHelper, List<RowDataBo> allEventBoList, List<DynamicObject> eventDynList, Set<Long> bussEventIdSet, List<Long> versionEventIdList, String eventIdField) {
        if (!ObjectUtils.isEmpty(allEventBoList)) {
            for (RowDataBo rowDataBo : allEventBoList) {
                List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                // get() throws NoSuchElementException when a row lacks the event id field, so
                // every row must carry it.
                FieldBo eventFieldBo = fieldBoList.stream().filter(fieldBo -> eventIdField.equals(fieldBo.getFieldName())).findAny().get();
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
            schemeMap.put(ISPRESET, true);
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
                IDataEntityProperty isSysPresetProType = properties.get("issyspreset");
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
            ConfigItemDomainServiceImpl.LOG.error("sync ricc error(getPackSchemePresetMap):", exception);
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
     * ricc_configtree entity service. An empty number list, or no matching tree, returns without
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
        entityService = CommonEntityServiceFactory.getEntityService("ricc_configtree");
        entityService.delete(ids);
    }

}
