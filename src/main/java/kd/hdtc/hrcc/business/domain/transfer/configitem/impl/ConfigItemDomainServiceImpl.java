package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.transfer.IConfigItemApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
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
            paramMap.put("ispreset", isSysPreset);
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
            treeMap.put("ispreset", Boolean.TRUE);
            treeMap.put("enable", "1");
            treeMap.put("orderfield", presetConfTreeParamBo.getOrderFieldVal());
            configTreeList.add(treeMap);
        }

        if (CollectionUtils.isEmpty(configTreeList)) {
            return result;
        }

        if (configTreeList.size() == 0) {
            List<String> numbers = Lists.newArrayListWithCapacity(configTreeList.size());
            configTreeList.forEach(item -> numbers.add((String)item.get("number")));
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

        Set<String> numberSet = Arrays.stream(configItemArr).map(config1 -> config1.getString("number"))
                .collect(Collectors.toSet());

        Map<String, Set<Long>> allConfItemIdList = getAllConfItemIdList(numberSet);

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

            Set<Long> relConfigItemSet = allConfItemIdList.get(config.getString("number"));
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

        if (configItemList.size() > 0) {
            List<String> numbers = Lists.newArrayListWithCapacity(configItemList.size());
            configItemList.forEach(item -> numbers.add((String)item.get("number")));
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

}
