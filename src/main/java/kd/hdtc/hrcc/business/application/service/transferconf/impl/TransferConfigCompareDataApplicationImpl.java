/*
 * Compares configuration records in the current environment with the same records in a target
 * account and produces per-field difference details. getConfigCompareDataByConfigInfo runs three
 * phases in a fixed order. First it loads local data through the config item domain service and
 * flattens main rows, history-event rows and related rows into result objects. Then it groups
 * their entity numbers and keys into one remote request against the target account and attaches
 * the returned field maps. Finally getDiffCompareData walks each pair of maps by property type,
 * and dealAllCompareDetailResult marks every detail as add, modify, delete or same. Entity
 * metadata and enabled languages are cached per thread in two static ThreadLocal fields that
 * are cleared when a comparison completes.
 */
package kd.hdtc.hrcc.business.application.service.transferconf.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hdtc.hrcc.business.application.service.transferconf.ITransferConfigCompareDataApplication;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferDataTypeEnum;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataDetailBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareResultDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.enums.CompareDetailTypeEnum;
import kd.hdtc.hrdbs.common.util.BosApiUtil;
import kd.hdtc.hrdbs.common.util.BosHttpClientUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * Holds no instance state; the only shared state is the two static ThreadLocal caches, so calls on
 * different threads never share a cache.
 */
public class TransferConfigCompareDataApplicationImpl implements ITransferConfigCompareDataApplication {

    /**
     * These keys serve twice: as column names read from the destination account record, and as
     * keys of the login parameter map; EVN_URL also supplies the base address of the data request.
     */
    private static final String EVN_URL = "evnurl";
    private static final String APP_SECURE = "appsecuret";
    private static final String ACCOUNT_ID = "accountId";
    private static final String TARGET_DATACENTER_USER = "targetdatacenteruser";
    private static final String EVN_TYPE = "evntype";
    private static final String APP_ID = "appId";
    /**
     * Fixed value stored under APP_ID in the login parameters, unlike the other entries, which
     * come from the account record or the caller.
     */
    private static final String APP_ID_RICC = "ricc";

    /**
     * Per-thread cache of entity metadata keyed by entity number, filled lazily by
     * getMainEntityType and reused by later calls on the same thread until the comparison
     * completes.
     */
    private static final ThreadLocal<Map<String, MainEntityType>> ENTITY_MAP = new ThreadLocal<>();
    /**
     * Per-thread cache of the enabled languages, filled by getEnableLang; an empty cached list
     * counts as missing and triggers a reload.
     */
    private static final ThreadLocal<List<EnabledLang>> ENABLE_LANG_LIST_THREAD = new ThreadLocal<>();

    /**
     * Returns null both for empty input and on success, and returns an error text only when the
     * target side reports a false status; the real results are written into each input via
     * setResult and later setDetails.
     */
    @Override
    public String getConfigCompareDataByConfigInfo(List<TransferConfigCompareDataBo> boList) {
        if (CollectionUtils.isEmpty(boList)) {
            return null;
        }
        //1. 构建当前环境数据
        for (TransferConfigCompareDataBo bo : boList) {
            // A domain service instance is created for each input and asked for records of that
            // input's entity whose id field is in a one-element list holding its unique key value.
            IConfigItemDomainService configItemDomainService = ServiceFactory.createInstance(IConfigItemDomainService.class);
            List<MainEntityBo> mainEntityBoList = new ArrayList<>(10);
            TransferDataParamBo transferDataParamBo = new TransferDataParamBo(bo.getEntityNumber(), bo.getEntityNumber(), "id", "");
            transferDataParamBo.setCp("in");
            transferDataParamBo.setFieldValueList(ImmutableList.of(bo.getUniqueKeyValue()));
            List<MainEntityBo> confItemData = configItemDomainService.getConfItemData(transferDataParamBo, mainEntityBoList, 0);
            // Replaces any earlier result on the input with freshly flattened rows that carry only
            // current values; target values are attached in phase 2.
            List<TransferConfigCompareResultDataBo> currentData = buildCurrentData(bo, confItemData);
            bo.setResult(currentData);
        }
        // 2. 获取目标环境数据
        Map<String, List<Object>> queryParams = new HashMap<>(16);
        // Gathers every row of every input into one map of entity number to primary keys, so a
        // single request covers all inputs; rows A/1, A/2 and B/5 give {A:[1,2], B:[5]}.
        boList.stream().forEach(bo -> {
            List<TransferConfigCompareResultDataBo> compareList = bo.getResult();
            if (CollectionUtils.isEmpty(compareList)) {
                return;
            }
            for (TransferConfigCompareResultDataBo compareBo : compareList) {
                putDataToMap(queryParams, compareBo.getSubEntityNumber(), compareBo.getSubEntityUniqueKeyValue());
            }
        });
        // The login account and user come from the first input only, so every input is compared
        // against that one target; the emptiness check above guarantees index 0 exists.
        TransferConfigCompareDataBo accountBo = boList.get(0);
        // A null target data center on the first input makes this call throw a
        // NullPointerException before any remote work.
        long accountId = accountBo.getTargetDataCenter().getLong("id");
        String targetUser = accountBo.getTargetDatacenterUser();
        // queryParams is empty only when no input produced any row, in which case login and the
        // request are skipped and phase 3 has nothing to compare.
        if (CollectionUtils.isNotEmpty(queryParams)) {
            Map<String, Object> loginParams = destAccountLoginParams(accountId, targetUser);
            JSONObject json = new JSONObject();
            // The request body is a JSON object with the grouped entity-to-keys map under
            // "dynDataModelMap".
            json.put("dynDataModelMap", queryParams);
            String response = getDestAccountData(json, loginParams);
            // An empty response leaves all target values null without an error, so phase 3 still
            // runs and reports every filled current field as DELETE.
            if (StringUtils.isNotEmpty(response)) {
                JSONObject responseJson = JSON.parseObject(response);
                // A false status ends the call before phase 3, returning the localized failure
                // text and the server message on a new line; the rows set in phase 1 stay on the
                // inputs without details or counts.
                if (!responseJson.getBooleanValue("status")) {
                    String message = ResManager.loadKDString("目标环境数据获取失败", "TransferConfigCompareDataApplicationImpl_0",
                            "hdtc-hrcc-business", new Object[0]);
                    return message + "\n" + responseJson.getString("message");
                }
                // The data object is read as entity number, then primary key, then field map;
                // buildTargetData performs that two-level lookup.
                JSONObject dataInfo = responseJson.getJSONObject("data");
                if (dataInfo != null) {
                    buildTargetData(dataInfo, boList);
                }
            }
        }
        // 3. 处理数据比较详情
        buildCompareDetail(boList);
        // The per-thread caches serve this call only; the next call on the thread reloads them.
        ENTITY_MAP.remove();
        ENABLE_LANG_LIST_THREAD.remove();
        return null;
    }

    /**
     * Appends id to the list kept for entityNumber, creating the list on first use; a null id
     * still registers the entity, with its existing or a new empty list.
     */
    private void putDataToMap(Map<String, List<Object>> queryParams, String entityNumber, Object id) {
        if (queryParams == null) {
            queryParams = new HashMap<>(4);
        }
        List<Object> dataList = queryParams.get(entityNumber);
        if (dataList == null) {
            dataList = new ArrayList<>(4);
        }
        if (id != null) {
            dataList.add(id);
        }
        // Storing the list back is what adds a newly created list; for an existing list it
        // rewrites the same reference.
        queryParams.put(entityNumber, dataList);
    }

    /**
     * Compares each row's current and target maps using the metadata of the row's own sub-entity
     * and the input's excluded columns, then tallies the counts from the resulting details.
     */
    private void buildCompareDetail(List<TransferConfigCompareDataBo> boList) {
        if (CollectionUtils.isEmpty(boList)) {
            return;
        }
        for (TransferConfigCompareDataBo bo : boList) {
            List<TransferConfigCompareResultDataBo> dataList = bo.getResult();
            if (CollectionUtils.isEmpty(dataList)) {
                continue;
            }
            dataList.stream().forEach(data -> {
                List<TransferConfigCompareDataDetailBo> details = this.getDiffCompareData(data.getCurrentValue(),
                        data.getTargetValue(), getMainEntityType(data.getSubEntityNumber()), bo.getExcludeCol());
                data.setDetails(details);
                //统计比较结果并更新
                buildDiffCount(data);
            });
        }
    }

    /**
     * Counts only top-level details by type; children of entries and multi-basedata are not
     * counted, and SAME is ignored. Details typed ADD, MODIFY, MODIFY, SAME give add 1, modify 2,
     * delete 0. Empty details leave the counts unset.
     */
    private void buildDiffCount(TransferConfigCompareResultDataBo resultDataBo) {
        List<TransferConfigCompareDataDetailBo> details = resultDataBo.getDetails();
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        // Atomic counters let the lambda below increment them, since a lambda cannot change plain
        // local ints; the loop itself runs on one thread.
        AtomicInteger newC = new AtomicInteger();
        AtomicInteger upC = new AtomicInteger();
        AtomicInteger delC = new AtomicInteger();
        details.forEach(data -> {
            CompareDetailTypeEnum type = data.getType();
            if (type == CompareDetailTypeEnum.ADD) {
                newC.getAndIncrement();
            } else if (type == CompareDetailTypeEnum.MODIFY) {
                upC.getAndIncrement();
            } else if (type == CompareDetailTypeEnum.DELETE) {
                delC.getAndIncrement();
            }
        });
        resultDataBo.setAddNum(newC.intValue());
        resultDataBo.setModifyNum(upC.intValue());
        resultDataBo.setDeleteNum(delC.intValue());
    }

    /**
     * For each loaded entity it appends main rows, then history rows, then related rows to one
     * list in that order. infoBo copies the input's key, config id and name and target settings,
     * but takes its entity number from the loaded data, so newMainEntity labels rows with that
     * entity.
     */
    private List<TransferConfigCompareResultDataBo> buildCurrentData(TransferConfigCompareDataBo bo, List<MainEntityBo> confItemData) {
        List<TransferConfigCompareResultDataBo> entityDataList = new ArrayList<>(4);
        for (MainEntityBo info : confItemData) {
            TransferConfigCompareDataBo infoBo = new TransferConfigCompareDataBo();
            infoBo.setUniqueKeyValue(bo.getUniqueKeyValue());
            infoBo.setConfigId(bo.getConfigId());
            infoBo.setConfigName(bo.getConfigName());
            infoBo.setTargetDataCenter(bo.getTargetDataCenter());
            infoBo.setTargetDatacenterUser(bo.getTargetDatacenterUser());
            infoBo.setEntityNumber(info.getEntityNumber());
            buildMainData(entityDataList, infoBo, info);
            // History and related rows take their sub-type number and name from the enum passed
            // in; main rows always use DATA.
            buildHisData(entityDataList, infoBo, info, TransferDataTypeEnum.HIS_MOD_REL_DATA);
            buildRelData(entityDataList, infoBo, info, TransferDataTypeEnum.REL_SUB_DATA);
        }
        return entityDataList;
    }

    /**
     * Attaches target field maps to rows by looking up the row's sub-entity number and then its
     * primary key in the response; a row whose entity or key is absent keeps a null target value.
     */
    private void buildTargetData(JSONObject dataInfo, List<TransferConfigCompareDataBo> boList) {
        if (dataInfo == null || CollectionUtils.isEmpty(boList)) {
            return;
        }
        boList.stream().forEach(bo -> {
            List<TransferConfigCompareResultDataBo> compareList = bo.getResult();
            if (CollectionUtils.isEmpty(compareList)) {
                return;
            }
            for (TransferConfigCompareResultDataBo compareBo : compareList) {
                Map<String, Object> dataMap = dataInfo.getJSONObject(compareBo.getSubEntityNumber());
                if (CollectionUtils.isNotEmpty(dataMap)) {
                    // Each per-key value in the response is a JSON object, which fastjson
                    // represents as a Map, so it can serve directly as the target field map.
                    compareBo.setTargetValue((Map<String, Object>) dataMap.get(compareBo.getSubEntityUniqueKeyValue()));
                }
            }
        });
    }

    /**
     * Builds a row labelled with the parent entity: localized display name, table alias, a display
     * string such as "Post(x_post)" for display name "Post" and number "x_post", plus the input's
     * key and config name. Callers fill the sub-entity fields afterwards.
     */
    private TransferConfigCompareResultDataBo newMainEntity(TransferConfigCompareDataBo bo) {
        Object key = bo.getUniqueKeyValue();
        TransferConfigCompareResultDataBo resultDataBo = new TransferConfigCompareResultDataBo();
        resultDataBo.setEntityNumber(bo.getEntityNumber());
        MainEntityType mainType = getMainEntityType(bo.getEntityNumber());
        resultDataBo.setEntityName(mainType.getDisplayName().getLocaleValue());
        resultDataBo.setTableNumber(mainType.getAlias());
        resultDataBo.setEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + bo.getEntityNumber() + ')');
        resultDataBo.setUniqueKeyValue(key);
        resultDataBo.setConfigName(bo.getConfigName());
        return resultDataBo;
    }

    /**
     * Emits one row per main-entity row, using the parent entity itself as the sub-entity and the
     * row's primary key as the sub key; the current value is the row's fields as a name-to-value
     * map.
     */
    private void buildMainData(List<TransferConfigCompareResultDataBo> entityDataList, TransferConfigCompareDataBo compareDataBo, MainEntityBo info) {
        List<RowDataBo> dataList = info.getRowDataBoList();
        MainEntityType mainType = getMainEntityType(compareDataBo.getEntityNumber());
        if (CollectionUtils.isNotEmpty(dataList)) {
            dataList.stream().forEach(data -> {
                TransferConfigCompareResultDataBo resultDataBo = this.newMainEntity(compareDataBo);
                resultDataBo.setSubTypeNumber(TransferDataTypeEnum.DATA.getType());
                resultDataBo.setSubTypeName(TransferDataTypeEnum.DATA.getTypeName());
                resultDataBo.setSubEntityName(mainType.getName());
                resultDataBo.setSubEntityNumber(compareDataBo.getEntityNumber());
                // This second setSubEntityName call overwrites the one above, so the row keeps the
                // localized display name.
                resultDataBo.setSubEntityName(mainType.getDisplayName().getLocaleValue());
                resultDataBo.setSubEntityTableNumber(mainType.getAlias());
                resultDataBo.setSubEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + compareDataBo.getEntityNumber() + ')');
                resultDataBo.setSubEntityUniqueKeyValue(data.getPkId());
                resultDataBo.setCurrentValue(this.fieldListToMap(data.getFieldBoList()));
                entityDataList.add(resultDataBo);
            });
        }
    }

    /**
     * Turns a field list into a name-to-value map in which a repeated field name keeps its last
     * value and a null value is kept; null or empty input gives null, not an empty map.
     */
    private Map<String, Object> fieldListToMap(List<FieldBo> fieldInfoList) {
        if (CollectionUtils.isEmpty(fieldInfoList)) {
            return null;
        }
        return fieldInfoList.stream().collect(HashMap::new, (map, fieldBo) -> map.put(fieldBo.getFieldName(), fieldBo.getFieldValue()), HashMap::putAll);
    }

    /**
     * Converts each row in order with fieldListToMap, so a row without fields adds a null element;
     * empty input gives null.
     */
    private List<Map<String, Object>> rowListToMap(List<RowDataBo> rowList) {
        if (CollectionUtils.isEmpty(rowList)) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>(10);
        rowList.stream().forEach(data -> {
            result.add(fieldListToMap(data.getFieldBoList()));
        });
        return result;
    }


    /**
     * Emits one row per record of each history event, typed by the given enum; events without an
     * entity number are skipped, and metadata and sub-entity labels come from the event's entity
     * number.
     */
    private void buildHisData(List<TransferConfigCompareResultDataBo> entityDataList, TransferConfigCompareDataBo compareDataBo, MainEntityBo info, TransferDataTypeEnum type) {
        List<HisEventBo> dataList = info.getHisEventBoList();
        if (CollectionUtils.isNotEmpty(dataList)) {
            dataList.stream().forEach(data -> {
                String subEntityNumber = data.getHisEventEntityNum();
                if (StringUtils.isEmpty(subEntityNumber)) {
                    return;
                }
                MainEntityType mainType = getMainEntityType(subEntityNumber);
                List<RowDataBo> hisData = data.getRowDataBoList();
                if (CollectionUtils.isNotEmpty(hisData)) {
                    hisData.forEach(subData -> {
                        TransferConfigCompareResultDataBo resultDataBo = this.newMainEntity(compareDataBo);
                        resultDataBo.setSubTypeNumber(type.getType());
                        resultDataBo.setSubTypeName(type.getTypeName());
                        resultDataBo.setSubEntityName(mainType.getName());
                        resultDataBo.setSubEntityNumber(subEntityNumber);
                        resultDataBo.setSubEntityName(mainType.getDisplayName().getLocaleValue());
                        resultDataBo.setSubEntityTableNumber(mainType.getAlias());
                        resultDataBo.setSubEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + subEntityNumber + ')');
                        resultDataBo.setSubEntityUniqueKeyValue(subData.getPkId());
                        resultDataBo.setCurrentValue(this.fieldListToMap(subData.getFieldBoList()));
                        entityDataList.add(resultDataBo);
                    });
                }
            });
        }
    }

    /**
     * Same shape as buildHisData, but over related entities, each labelled with its own entity
     * number and typed by the given enum.
     */
    private void buildRelData(List<TransferConfigCompareResultDataBo> entityDataList, TransferConfigCompareDataBo compareDataBo, MainEntityBo info, TransferDataTypeEnum type) {
        List<RelEntityBo> dataList = info.getRelEntityBoList();
        if (CollectionUtils.isNotEmpty(dataList)) {
            dataList.stream().forEach(data -> {
                String subEntityNumber = data.getEntityNumber();
                if (StringUtils.isEmpty(subEntityNumber)) {
                    return;
                }
                MainEntityType mainType = getMainEntityType(subEntityNumber);
                List<RowDataBo> subDataList = data.getRowDataBoList();
                if (CollectionUtils.isNotEmpty(subDataList)) {
                    subDataList.forEach(subData -> {
                        TransferConfigCompareResultDataBo resultDataBo = this.newMainEntity(compareDataBo);
                        resultDataBo.setSubTypeNumber(type.getType());
                        resultDataBo.setSubTypeName(type.getTypeName());
                        resultDataBo.setSubEntityName(mainType.getName());
                        resultDataBo.setSubEntityNumber(subEntityNumber);
                        resultDataBo.setSubEntityName(mainType.getDisplayName().getLocaleValue());
                        resultDataBo.setSubEntityTableNumber(mainType.getAlias());
                        resultDataBo.setSubEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + subEntityNumber + ')');
                        resultDataBo.setSubEntityUniqueKeyValue(subData.getPkId());
                        resultDataBo.setCurrentValue(this.fieldListToMap(subData.getFieldBoList()));
                        entityDataList.add(resultDataBo);
                    });
                }
            });
        }
    }

    /**
     * Looks up metadata in the per-thread map and loads it from EntityMetadataCache on a miss,
     * storing the result for later calls on the thread.
     */
    private MainEntityType getMainEntityType(String number) {
        Map<String, MainEntityType> map = ENTITY_MAP.get();
        if (map == null) {
            map = new HashMap<>(4);
        }
        MainEntityType mainType = map.get(number);
        if (mainType == null) {
            mainType = EntityMetadataCache.getDataEntityType(number);
            map.put(number, mainType);
        }
        // Setting the map back on every call is what installs a newly created map on the thread
        // the first time.
        ENTITY_MAP.set(map);
        return mainType;
    }

    /**
     * 请求目标账套数据
     */
    public static String getDestAccountData(Object data, Map<String, Object> loginParam) {
        // Logs in again on every call using the map from destAccountLoginParams, then sends the
        // token as a query parameter on a URL built from the EVN_URL entry.
        String accessToken = BosApiUtil.doLoginByMobilePhone(loginParam);
        String url = loginParam.get(EVN_URL) + "/kapi/v2/hrcc/openapi/hrcc/getDynamicData?access_token=" + accessToken;
        // The payload is serialized with fastjson and the raw response body is returned for the
        // caller to parse and check.
        String jsonStr = JSON.toJSONString(data);
        return BosHttpClientUtils.doPostByHttpClient(url, jsonStr);

    }

    /**
     * 构建 请求目标账套的url、登录参数
     * 返回示例 Map<String, Object> {evnurl:,appsecuret:,targetdatacenteruser:,accountId:,evntype:,appId:}
     */
    public static Map<String, Object> destAccountLoginParams(long id, String targetUser) {
        // Returns an empty map when no destination account record has this id. Otherwise the URL,
        // secret and environment type come from the record's columns of the same names, the record
        // number goes under ACCOUNT_ID, and the user argument goes under TARGET_DATACENTER_USER.
        Map<String, Object> loginParams = new HashMap<>(5);
        // The existence check keeps loadSingle from being called for an id with no record.
        boolean isExists = QueryServiceHelper.exists("ricc_destaccount", id);
        if (isExists) {
            DynamicObject destAccount = BusinessDataServiceHelper.loadSingle(id, "ricc_destaccount");
            loginParams.put(EVN_URL, destAccount.getString(EVN_URL));
            loginParams.put(APP_SECURE, destAccount.getString(APP_SECURE));
            loginParams.put(TARGET_DATACENTER_USER, targetUser);
            loginParams.put(ACCOUNT_ID, destAccount.getString("number"));
            loginParams.put(EVN_TYPE, destAccount.getString(EVN_TYPE));
            loginParams.put(APP_ID, APP_ID_RICC);
        }
        return loginParams;
    }

    /**
     * Returns null when the metadata is null or both maps are empty, since && binds tighter than
     * ||. Otherwise it builds at least one detail per compared property and then classifies them.
     * Exclusion compares the lowercased property name with each comma-separated, trimmed name of
     * excludeCol, which is not lowercased: with "number,modifytime", only the properties "number"
     * and "modifytime" are skipped.
     */
    @Override
    public List<TransferConfigCompareDataDetailBo> getDiffCompareData(Map<String, Object> srcData, Map<String, Object>
            targetData, IDataEntityType entity, String excludeCol) {
        if (entity == null || CollectionUtils.isEmpty(srcData) && CollectionUtils.isEmpty(targetData)) {
            return null;
        }
        DataEntityPropertyCollection props = entity.getProperties();
        List<IDataEntityProperty> ppList = filterCompareProp(props);
        if (StringUtils.isNotEmpty(excludeCol)) {
            Set<String> excludeColSet = Arrays.stream(excludeCol.split(",")).map(String::trim).collect(Collectors.toSet());
            ppList = ppList.stream().filter(data -> !excludeColSet.contains(data.getName().toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        List<TransferConfigCompareDataDetailBo> resultList = new ArrayList<>(props.size());
        for (IDataEntityProperty prop : ppList) {
            String number = prop.getName();
            LocaleString localeString = prop.getDisplayName();
            // Falls back to the property name when the metadata has no display name, so the detail
            // always has a label.
            String displayName = localeString != null ? localeString.getLocaleValue() : number;
            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            bo.setNumber(number);
            bo.setDisplayName(displayName);
            //根据每一列的信息赋值
            Object srcDataDetail = null;
            if (srcData != null) {
                srcDataDetail = srcData.get(number);
            }
            Object targetDataDetail = null;
            if (targetData != null) {
                targetDataDetail = targetData.get(number);
            }
            //多语言文本
            if (prop instanceof MuliLangTextProp) {
                // Multi-language text becomes one detail per enabled language rather than one for
                // the property; the current value is read as a field list turned into a map, while
                // the target value is passed on as received.
                List<TransferConfigCompareDataDetailBo> subBos = this.compareAndAddMulLangTextCol(number, displayName,
                        fieldListToMap((List<FieldBo>) srcDataDetail), targetDataDetail);
                if (CollectionUtils.isNotEmpty(subBos)) {
                    resultList.addAll(subBos);
                }
            } else if (prop instanceof EntryProp) {
                // Entry properties are compared row by row, recursively, using the entry's row
                // type and the same excludeCol; the property detail only holds those rows as
                // children.
                EntryProp entryProp = (EntryProp) prop;
                DynamicObjectType type = entryProp.getDynamicCollectionItemPropertyType();
                this.compareAndAddEntryCol(type, (List<RowDataBo>) srcDataDetail, (List<Map<String, Object>>) targetDataDetail, bo, excludeCol);
                resultList.add(bo);
            } else if (prop instanceof DateTimeProp || prop instanceof DateProp) {
                // Date values are expected as epoch-millisecond strings on both sides;
                // compareAndAddDateCol parses them for display.
                this.compareAndAddDateCol(srcDataDetail, targetDataDetail, bo);
                resultList.add(bo);
            } else if (prop instanceof BooleanProp) {
                this.compareAndAddBooleanCol(srcDataDetail, targetDataDetail, bo);
                resultList.add(bo);
            } else if (prop instanceof MulComboProp || prop instanceof ComboProp) {
                // Both combo kinds are compared by stored value, with the display text taken from
                // the combo item of that name.
                this.compareAndAddComboCol((ComboProp) prop, srcDataDetail, targetDataDetail, bo);
                resultList.add(bo);
            } else if (prop instanceof BasedataProp) {
                // Basedata is expanded into one detail per key of the referenced data map,
                // replacing the property detail unless neither side has any key.
                List<TransferConfigCompareDataDetailBo> subBos = this.compareAndAddBaseDataCol(fieldListToMap((List<FieldBo>) srcDataDetail), targetDataDetail, bo);
                if (CollectionUtils.isNotEmpty(subBos)) {
                    resultList.addAll(subBos);
                }
            } else if (prop instanceof MulBasedataProp) {
                // Multi-basedata is compared per selected item, keyed by pkid, with the property
                // detail holding those items as children.
                this.compareAndAddMulBaseDataCol((List<RowDataBo>) srcDataDetail, (List<Map<String, Object>>) targetDataDetail, bo);
                resultList.add(bo);
            } else {
                //默认比较兜底
                bo.setCurrentData(ConvertUtils.toString(srcDataDetail));
                bo.setCurrentDisplayData(ConvertUtils.toString(srcDataDetail));
                bo.setTargetData(ConvertUtils.toString(targetDataDetail));
                bo.setTargetDisplayData(ConvertUtils.toString(targetDataDetail));
                resultList.add(bo);
            }
        }
        // Classification happens once the whole list is built, and recurses into children, so
        // entry and multi-basedata parents can take their type from their rows.
        this.dealAllCompareDetailResult(resultList);
        return resultList;
    }

    /**
     * Rules per detail: both sides empty gives SAME with "-" shown; only target filled gives ADD;
     * only current filled gives DELETE; differing strings give MODIFY. For example, current null
     * and target "5" gives ADD with current shown as "-". A parent with any non-SAME child becomes
     * MODIFY whatever its own values are. Details already classified, the fields of entry rows
     * compared by the nested getDiffCompareData, keep their type.
     */
    private void dealAllCompareDetailResult(List<TransferConfigCompareDataDetailBo> result) {
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        for (TransferConfigCompareDataDetailBo bo : result) {
            if (bo.getType() != null) {
                continue;
            }
            String currentData = bo.getCurrentData();
            String targetData = bo.getTargetData();
            if (isEmptyString(currentData) && isEmptyString(targetData)) {
                bo.setType(CompareDetailTypeEnum.SAME);
                bo.setCurrentData("-");
                bo.setCurrentDisplayData("-");
                bo.setTargetData("-");
                bo.setTargetDisplayData("-");
            } else if (isEmptyString(currentData) && !isEmptyString(targetData)) {
                bo.setType(CompareDetailTypeEnum.ADD);
                bo.setCurrentData("-");
                bo.setCurrentDisplayData("-");
            } else if (!isEmptyString(currentData) && isEmptyString(targetData)) {
                bo.setType(CompareDetailTypeEnum.DELETE);
                bo.setTargetData("-");
                bo.setTargetDisplayData("-");
            } else if (!StringUtils.equals(currentData, targetData)) {
                bo.setType(CompareDetailTypeEnum.MODIFY);
            } else {
                bo.setType(CompareDetailTypeEnum.SAME);
            }
            List<TransferConfigCompareDataDetailBo> children = bo.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                this.dealAllCompareDetailResult(children);
                if (children.stream().anyMatch(data -> data.getType() != CompareDetailTypeEnum.SAME)) {
                    bo.setType(CompareDetailTypeEnum.MODIFY);
                }
            }
        }
    }

    /**
     * The literal "null" counts as empty because many values here pass through String.valueOf,
     * which turns null into "null".
     */
    private boolean isEmptyString(String data) {
        return StringUtils.isEmpty(data) || StringUtils.equals("null", data);
    }

    /**
     * Each enabled language yields a detail named "number.language code" and labelled "display
     * name.language name". A language missing on one side becomes "null" through String.valueOf
     * and then counts as empty. With no enabled languages the property contributes no details.
     */
    private List<TransferConfigCompareDataDetailBo> compareAndAddMulLangTextCol(String number, String displayName, Object srcDataDetail, Object targetDataDetail) {
        ILocaleString srcLocale = buildLangInfo(srcDataDetail);
        ILocaleString targetLocale = buildLangInfo(targetDataDetail);
        List<TransferConfigCompareDataDetailBo> bos = new ArrayList<>(8);
        List<EnabledLang> enableLangList = this.getEnableLang();
        if (CollectionUtils.isEmpty(enableLangList)) {
            return bos;
        }
        for (EnabledLang lang : enableLangList) {
            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            String lanNumber = lang.getNumber();
            bo.setNumber(number + '.' + lanNumber);
            bo.setDisplayName(displayName + '.' + lang.getName());
            bo.setCurrentData(String.valueOf(srcLocale.get(lanNumber)));
            bo.setCurrentDisplayData(String.valueOf(srcLocale.get(lanNumber)));
            bo.setTargetData(String.valueOf(targetLocale.get(lanNumber)));
            bo.setTargetDisplayData(String.valueOf(targetLocale.get(lanNumber)));
            bos.add(bo);
        }
        return bos;
    }

    /**
     * A Map, including a JSONObject, is copied into a new LocaleString; an ILocaleString is used
     * as is; anything else, null included, gives an empty LocaleString, so later lookups never hit
     * a null reference.
     */
    private ILocaleString buildLangInfo(Object srcDataDetail) {
        ILocaleString srcLocale = new LocaleString();
        if (srcDataDetail instanceof JSONObject || srcDataDetail instanceof Map) {
            Map<String, String> srcMap = (Map<String, String>) srcDataDetail;
            if (CollectionUtils.isNotEmpty(srcMap)) {
                srcLocale.putAll(srcMap);
            }
        } else if (srcDataDetail instanceof ILocaleString) {
            srcLocale = (ILocaleString) srcDataDetail;
        }
        return srcLocale;
    }

    /**
     * 获取当前环境的启用语种
     */
    private List<EnabledLang> getEnableLang() {
        // The language list is loaded once per thread and reused by every multi-language
        // comparison on that thread until getConfigCompareDataByConfigInfo clears it.
        List<EnabledLang> enableLangList = ENABLE_LANG_LIST_THREAD.get();
        if (CollectionUtils.isEmpty(enableLangList)) {
            enableLangList = InteServiceHelper.getEnabledLang();
            ENABLE_LANG_LIST_THREAD.set(enableLangList);
        }
        return enableLangList;
    }

    /**
     * Rows from both sides are keyed by their "id" and one child is built per id in the union.
     * With source ids {1,2} and target ids {2,3}, row 1 comes out all DELETE, row 3 all ADD, and
     * row 2 is compared field by field. The order of children follows HashSet iteration, not row
     * order. When both sides are empty the entry detail gets no children and no display text.
     */
    private void compareAndAddEntryCol(DynamicObjectType type, List<RowDataBo> srcEntry, List<Map<String, Object>> targetEntry, TransferConfigCompareDataDetailBo entryBo, String excludeCol) {
        if (CollectionUtils.isEmpty(srcEntry) && CollectionUtils.isEmpty(targetEntry)) {
            return;
        }
        List<TransferConfigCompareDataDetailBo> children = new ArrayList<>(16);
        Set<String> ids = new HashSet<>(16);
        Map<String, Map<String, Object>> srcMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(srcEntry)) {
            for (RowDataBo info : srcEntry) {
                List<FieldBo> fieldBoList = info.getFieldBoList();
                if (CollectionUtils.isNotEmpty(fieldBoList)) {
                    Map<String, Object> singleBoData = this.fieldListToMap(fieldBoList);
                    // Source rows without fields or without an id are left out of the comparison
                    // entirely.
                    if (singleBoData != null && singleBoData.get("id") != null) {
                        Object id = singleBoData.get("id");
                        if (id != null) {
                            srcMap.put(String.valueOf(id), singleBoData);
                        }
                    }
                }
            }
        }
        ids.addAll(srcMap.keySet());
        Map<String, Map<String, Object>> targetMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(targetEntry)) {
            // Target rows are keyed by String.valueOf of their id, so a row lacking an id is keyed
            // "null", and among duplicate ids the last row wins.
            targetMap = targetEntry.stream().collect(Collectors.toMap(data -> String.valueOf(data.get("id")), da -> da, (v1, v2) -> v2));
        }
        ids.addAll(targetMap.keySet());
        for (String id : ids) {
            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            bo.setNumber(id);
            bo.setDisplayName(id);
            bo.setCurrentDisplayData(ResManager.loadKDString("分录，点击查看。", "TransferConfigCompareDataApplicationImpl_4",
                    "hdtc-hrcc-business", new Object[0]));
            bo.setTargetDisplayData(ResManager.loadKDString("分录，点击查看。", "TransferConfigCompareDataApplicationImpl_4",
                    "hdtc-hrcc-business", new Object[0]));
            Map<String, Object> src = srcMap.get(id);
            Map<String, Object> target = targetMap.get(id);
            // An id whose maps are empty on both sides adds no child.
            if (CollectionUtils.isEmpty(src) && CollectionUtils.isEmpty(target)) {
                continue;
            }
            List<TransferConfigCompareDataDetailBo> entryChildren = this.getDiffCompareData(src, target, type, excludeCol);
            bo.setChildren(entryChildren);
            children.add(bo);
        }
        // The entry detail gets fixed display text but no data values, so its SAME or MODIFY type
        // comes only from its children.
        entryBo.setCurrentDisplayData(ResManager.loadKDString("分录，点击查看。", "TransferConfigCompareDataApplicationImpl_4",
                "hdtc-hrcc-business", new Object[0]));
        entryBo.setTargetDisplayData(ResManager.loadKDString("分录，点击查看。", "TransferConfigCompareDataApplicationImpl_4",
                "hdtc-hrcc-business", new Object[0]));
        entryBo.setChildren(children);
    }

    /**
     * A side is set only when its value is not empty; it is parsed with Long.parseLong as epoch
     * milliseconds for display, so a non-numeric value throws NumberFormatException. A side left
     * unset stays null and counts as empty.
     */
    private void compareAndAddDateCol(Object srcDataDetail, Object targetDataDetail, TransferConfigCompareDataDetailBo bo) {
        String srcDateStr = String.valueOf(srcDataDetail);
        if (!isEmptyString(srcDateStr)) {
            bo.setCurrentData(srcDateStr);
            Date srcDate = new Date(Long.parseLong(srcDateStr));
            bo.setCurrentDisplayData(DateTimeUtils.format(srcDate));
        }
        String targetDateStr = String.valueOf(targetDataDetail);
        if (!isEmptyString(targetDateStr)) {
            bo.setTargetData(targetDateStr);
            Date targetDate = new Date(Long.parseLong(targetDateStr));
            bo.setTargetDisplayData(DateTimeUtils.format(targetDate));
        }
    }

    /**
     * Only the exact string "1" is shown as the yes label; any other value, null included, is
     * shown as the no label. The raw strings are always set, so current null against target "0"
     * compares "null" with "0" and is classed ADD.
     */
    private void compareAndAddBooleanCol(Object srcDataDetail, Object targetDataDetail, TransferConfigCompareDataDetailBo bo) {
        String srcInfo = ResManager.loadKDString("否",
                "TransferConfigCompareDataApplicationImpl_5", "hdtc-hrcc-business", new Object[0]);
        if (StringUtils.equals(String.valueOf(srcDataDetail), "1")) {
            srcInfo = ResManager.loadKDString("是",
                    "TransferConfigCompareDataApplicationImpl_6", "hdtc-hrcc-business", new Object[0]);
        }
        bo.setCurrentData(String.valueOf(srcDataDetail));
        bo.setCurrentDisplayData(srcInfo);

        String targetInfo = ResManager.loadKDString("否",
                "TransferConfigCompareDataApplicationImpl_5", "hdtc-hrcc-business", new Object[0]);
        if (StringUtils.equals(String.valueOf(targetDataDetail), "1")) {
            targetInfo = ResManager.loadKDString("是",
                    "TransferConfigCompareDataApplicationImpl_6", "hdtc-hrcc-business", new Object[0]);
        }
        bo.setTargetData(String.valueOf(targetDataDetail));
        bo.setTargetDisplayData(targetInfo);
    }

    /**
     * Non-empty values are kept raw for the comparison, and their display text is the combo item's
     * label for that value; empty sides stay unset.
     */
    private void compareAndAddComboCol(ComboProp comboProp, Object srcDataDetail, Object targetDataDetail, TransferConfigCompareDataDetailBo bo) {
        String srcValueStr = String.valueOf(srcDataDetail);
        if (!isEmptyString(srcValueStr)) {
            bo.setCurrentData(srcValueStr);
            bo.setCurrentDisplayData(comboProp.getItemByName(srcValueStr));
        }
        String targetValueStr = String.valueOf(targetDataDetail);
        if (!isEmptyString(targetValueStr)) {
            bo.setTargetData(targetValueStr);
            bo.setTargetDisplayData(comboProp.getItemByName(targetValueStr));
        }
    }

    /**
     * Takes the union of keys from both referenced-data maps and emits one detail per key, each
     * keeping the property number and labelled "display name.key". Source {id:1, number:A} against
     * target {id:1, number:B} gives an id detail that is SAME and a number detail that is MODIFY.
     * With no keys on either side, the original detail is returned alone.
     */
    private List<TransferConfigCompareDataDetailBo> compareAndAddBaseDataCol(Object srcDataDetail, Object targetDataDetail, TransferConfigCompareDataDetailBo bo) {
        List<TransferConfigCompareDataDetailBo> bos = new ArrayList<>(8);
        Set<String> baseDataKeys = new HashSet<>(4);
        Map<String, Object> srcDataMap = new HashMap<>(4);
        Map<String, Object> targetDataMap = new HashMap<>(4);
        if (srcDataDetail != null) {
            srcDataMap = (Map<String, Object>) srcDataDetail;
            baseDataKeys.addAll(srcDataMap.keySet());
        }
        if (targetDataDetail != null) {
            targetDataMap = (Map<String, Object>) targetDataDetail;
            baseDataKeys.addAll(targetDataMap.keySet());
        }
        if (CollectionUtils.isEmpty(baseDataKeys)) {
            bos.add(bo);
        } else {
            for (String baseDataKey : baseDataKeys) {
                TransferConfigCompareDataDetailBo subBo = new TransferConfigCompareDataDetailBo();
                subBo.setNumber(bo.getNumber());
                subBo.setDisplayName(bo.getDisplayName() + '.' + baseDataKey);
                subBo.setCurrentData(String.valueOf(srcDataMap.get(baseDataKey)));
                subBo.setCurrentDisplayData(String.valueOf(srcDataMap.get(baseDataKey)));
                subBo.setTargetData(String.valueOf(targetDataMap.get(baseDataKey)));
                subBo.setTargetDisplayData(String.valueOf(targetDataMap.get(baseDataKey)));
                bos.add(subBo);
            }
        }
        return bos;
    }

    /**
     * Items on both sides are keyed by "pkid", and each child shows only the pkid and fbasedataid
     * columns. Source column values are field lists whose "id" entry is shown, while target column
     * values must be JSON objects with an "id". A column in any other form leaves that side unset.
     */
    private void compareAndAddMulBaseDataCol(List<RowDataBo> srcMulBaseData, List<Map<String, Object>> targetMulBaseData, TransferConfigCompareDataDetailBo mulBaseDataBo) {
        if (CollectionUtils.isEmpty(srcMulBaseData) && CollectionUtils.isEmpty(targetMulBaseData)) {
            return;
        }
        List<TransferConfigCompareDataDetailBo> children = new ArrayList<>(16);
        Set<String> ids = new HashSet<>(16);
        Map<String, Map<String, Object>> srcMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(srcMulBaseData)) {
            List<Map<String, Object>> srcList = this.rowListToMap(srcMulBaseData);
            // Source rows are first turned into field maps and then keyed by their pkid value;
            // duplicate keys keep the last row.
            srcMap = srcList.stream().collect(Collectors.toMap(data -> String.valueOf(data.get("pkid")), v1 -> v1, (v1, v2) -> v2));
        }
        ids.addAll(srcMap.keySet());
        Map<String, Map<String, Object>> targetMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(targetMulBaseData)) {
            targetMap = targetMulBaseData.stream().collect(Collectors.toMap(data -> String.valueOf(data.get("pkid")), da -> da, (v1, v2) -> v2));
        }
        ids.addAll(targetMap.keySet());
        // Guava's ImmutableSet keeps insertion order, so pkid is always listed before fbasedataid.
        Set<String> showCols = ImmutableSet.of("pkid", "fbasedataid");
        for (String id : ids) {
            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            bo.setNumber(id);
            bo.setDisplayName(id);
            bo.setCurrentDisplayData(ResManager.loadKDString("多选基础资料，点击查看。", "TransferConfigCompareDataApplicationImpl_7",
                    "hdtc-hrcc-business", new Object[0]));
            bo.setTargetDisplayData(ResManager.loadKDString("多选基础资料，点击查看。", "TransferConfigCompareDataApplicationImpl_7",
                    "hdtc-hrcc-business", new Object[0]));
            Map<String, Object> src = srcMap.get(id);
            Map<String, Object> target = targetMap.get(id);
            // An id whose maps are empty on both sides adds no child.
            if (CollectionUtils.isEmpty(src) && CollectionUtils.isEmpty(target)) {
                continue;
            }
            List<TransferConfigCompareDataDetailBo> itemChildren = new ArrayList<>(showCols.size());
            for (String showCol : showCols) {
                TransferConfigCompareDataDetailBo showBo = new TransferConfigCompareDataDetailBo();
                showBo.setNumber(showCol);
                showBo.setDisplayName(showCol);
                if (src != null) {
                    Object srcData = src.get(showCol);
                    if (srcData instanceof List) {
                        Map<String, Object> srcMapData = this.fieldListToMap((List<FieldBo>) srcData);
                        if (srcMapData != null) {
                            Object srcId = srcMapData.get("id");
                            if (srcId != null) {
                                showBo.setCurrentData(String.valueOf(srcId));
                                showBo.setCurrentDisplayData(String.valueOf(srcId));
                            }
                        }
                    }
                }
                if (target != null) {
                    Object targetData = target.get(showCol);
                    if (targetData instanceof JSONObject) {
                        JSONObject targetJsonData = (JSONObject) targetData;
                        // A target object without "id" yields "null", which classification treats
                        // as empty.
                        showBo.setTargetData(String.valueOf(targetJsonData.get("id")));
                        showBo.setTargetDisplayData(String.valueOf(targetJsonData.get("id")));
                    }
                }
                itemChildren.add(showBo);
            }
            bo.setChildren(itemChildren);
            children.add(bo);
        }
        // The multi-basedata detail gets fixed display text and no data, so its type comes only
        // from its children.
        mulBaseDataBo.setCurrentDisplayData(ResManager.loadKDString("多选基础资料，点击查看。", "TransferConfigCompareDataApplicationImpl_7",
                "hdtc-hrcc-business", new Object[0]));
        mulBaseDataBo.setTargetDisplayData(ResManager.loadKDString("多选基础资料，点击查看。", "TransferConfigCompareDataApplicationImpl_7",
                "hdtc-hrcc-business", new Object[0]));
        mulBaseDataBo.setChildren(children);
    }

    /**
     * 过滤需要比较的属性
     */
    private List<IDataEntityProperty> filterCompareProp(DataEntityPropertyCollection props) {
        // Keeps every basedata and multi-basedata property, even one the database ignores, because
        // && binds tighter than ||. Any other property is kept only if it is stored in the
        // database, is not a long or varchar reference-id property, and is not named
        // "multilanguagetext".
        List<IDataEntityProperty> pps = props.stream().filter(data ->
                data instanceof BasedataProp
                        || data instanceof MulBasedataProp
                        || !data.isDbIgnore()
                        && !(data instanceof LongProp && ((LongProp) data).isRefId())
                        && !(data instanceof VarcharProp && ((VarcharProp) data).isRefId())
                        && !"multilanguagetext".equals(data.getName())
        ).collect(Collectors.toList());
        return pps;
    }
}
