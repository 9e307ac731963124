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
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONArray;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBean;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.RowDataValidCueBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Holds per-instance state in confItemEntityNumSet, which syncConfItemData adds to on every
 * import, so entity numbers accumulate across calls on the same instance.
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    /**
     * 配置项单据实体编码集合
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * Mutates and returns the same retMap it receives, filling successCount, failedCount, msg and
     * code.
     */
    @Override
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
        retMap.put("successCount", syncSuccessConfItemEntityRowList.size());
        // failedCount is taken from the validation-only config-item set, not from the set that
        // syncing extended.
        retMap.put("failedCount", allValidFailConfItemRowDataPkIdSet.size());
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
        Map<Object, String> possMicroServiceResult = null;
        try {
            possMicroServiceResult = syncPostMicroservice(confItemEntityBo, syncSuccessConfItemEntityRowList);
        } catch (HDTCBizException exception) {
            // 获取后置微服务报错信息
            retMap.put("msg", failMsg + "\r\n" + exception.getMessage());
        }
        handleRetMap(confItemEntityNum, possMicroServiceResult, syncSuccessConfItemEntityRowList, retMap);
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
    private void handleRetMap(String confItemEntityNum, Map<Object, String> possMicroServiceResult, List<RowDataBo> syncSuccessConfItemEntityRowList, Map<String, Object> retMap) {
        if (!ObjectUtils.isEmpty(possMicroServiceResult)) {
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
                    .filter(rowDataBo -> possMicroServiceResult.containsKey(rowDataBo.getPkId()))
                    .forEach(rowBo -> {
                        String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(isContainsNumber, isContainsName, rowBo.getFieldBoList());
                        errMsgSb.append(MessageFormat.format(TransferValidCueEnum.POST_MICROSERVICE.getValidCue(), confItemEntityNum, rowBo.getPkId().toString(), confItemEntityDataIde, possMicroServiceResult.get(rowBo.getPkId()))).append("\r\n");
                    });
            // The casts rely on the Integer values that handleImportData stored under these keys.
            retMap.put("successCount", (int) retMap.get("successCount") - possMicroServiceResult.size());
            retMap.put("failedCount", ((int) retMap.get("failedCount")) + possMicroServiceResult.size());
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
    @Override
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


        // 同步实体关系各表数据
        ConfigItemSyncEntityDataBean configItemSyncEntityDataBean = new ConfigItemSyncEntityDataBean(confItemEntityBo.getEntityNumber(),
                confItemEntityBo.getEntityNumber(), confItemEntityBo.getRowDataBoList(),
                confItemEntityBo.getHisEventBoList(),
                confItemEntityBo.getCtrlRelTableBoList(), allValidFailRowDataPkIdSet);
        // The bean keeps the same failed-ID set object, so IDs that buildMainEntityHisErrMsg adds
        // later are still excluded when syncEntityAllData runs.
        configItemSyncEntityDataBean.setNeedAllHis(confItemEntityBo.getNeedAllHis());
        // 1、配置项主实体数据回写真实ID
        updateEntityIdInDataPacket(confItemRowDataUpParamBo, confItemValidBo);

        // Must follow updateEntityIdInDataPacket, because it reads the error IDs, history events
        // and rows that the ID update left in the parameter.
        buildMainEntityHisErrMsg(confItemEntityBo, allValidFailRowDataPkIdSet, hisNeedAllVerDataErrCueMsgSb, confItemRowDataUpParamBo);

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
                    // Fields with no source entity are skipped. Fields whose source is the related
                    // entity's own config-item entity are also skipped.
                    if (StringUtils.isEmpty(sourceEntityNum) || StringUtils.equals(sourceEntityNum, relEntityBo.getConfItemEntityNumber())) {
                        continue;
                    }
                    Map<Object, Object> sourceEntityDataIdVsDbIdMap = allEntityDataIdVsDbIdMap.get(sourceEntityNum);
                    if (ObjectUtils.isEmpty(sourceEntityDataIdVsDbIdMap)) {
                        continue;
                    }
                    if (!ObjectUtils.isEmpty(sourceEntityDataIdVsDbIdMap.get(fieldBo.getFieldValue()))) {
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
}
