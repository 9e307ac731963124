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
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.transfer.IConfigItemApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferCtrExtEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemHisBakSqlBean;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBean;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * One instance carries the key-field cache from initialisation to use, so the same instance must
 * be used for the whole import. The application service is resolved through ServiceFactory when
 * the instance is constructed.
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    /** logger */
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /** configItemApplicationService */
    private final IConfigItemApplicationService configItemApplicationService =
        ServiceFactory.getService(IConfigItemApplicationService.class);

    /**
     * confItemKeyFieldMap key是下标对象实体的编码，value是配置的关键字段
     */
    private Map<String, String> confItemKeyFieldMap;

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
        configItemSyncEntityDataBean.getAllValidFailRowDataPkIdSet();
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
            // With a single column entry the statement becomes DELETE FROM TABLE WHERE column IN
            // (ids) followed by a statement terminator.
            for (Map.Entry<String, List<Object>> fieldVsIdEntry : fieldVsIdListMap.entrySet()) {
                sqlBuilder.appendIn(fieldVsIdEntry.getKey(), fieldVsIdEntry.getValue().toArray());
                sqlBuilder.append(";\r\n");
            }
            // One DB.execute call per control table.
            DB.execute(dbRoute, sqlBuilder);
        }
    }

    /**
     * executeSql
     *
     * @param dbRoute
     * @param tableDelSqlSb
     */
    private void executeSql(DBRoute dbRoute, StringBuilder tableDelSqlSb) {
        // Runs the builder's text exactly as assembled by the caller, with no parameters added.
        SqlBuilder sqlBuilder = new SqlBuilder().append(tableDelSqlSb.toString());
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

    private void genHisEventBakSqlAndWriteFile(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                               ConfigItemHisBakSqlBean configItemHisBakSqlBean) {
    }

    private void genHisEventDelSqlAndUploadSave(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean,
                                                ConfigItemHisBakSqlBean configItemHisBakSqlBean) {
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
            // Collects the event field of every business event returned for these BOIDs and event
            // ids. For example, with eventIdSet {1, 2, 3} and returned events {2}, eventIdSet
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
     * @param allBussEventMapList    所有的事件DATA数据
     * @param bussEventDynList       返回的业务事件集合
     * @param bussEventIdSet         要更新的业务事件ID集合
     * @param eventIdSet             要更新的业务事件引用ID集合
     */
    private void assemblyBussEventData(Set<Long> entityBoIdSet,
                                       HRBaseServiceHelper bussEventServiceHelper,
                                       List<RowDataBo> allBussEventMapList,
                                       List<DynamicObject> bussEventDynList,
                                       Set<Long> bussEventIdSet,
                                       Set<Long> eventIdSet) {
        // An empty row list adds nothing to any of the output collections.
        if (ObjectUtils.isEmpty(allBussEventMapList)) {
            return;
        }
        EntityBo entityBo = new EntityBo();
        // 只组装BOID属于当前实体配置项的业务事件数据
        for (RowDataBo bussEventRowDataBo : allBussEventMapList) {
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
     * @param confItemName
     */
    private void initConfItemKeyField(String confItemName) {
        // 初始化缓存中的关键字段
        CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
        // Looks up the configuration item by number, combined with ENABLE_FILTER, and reads its
        // key fields.
        DynamicObject confItemDyn = confItemService
            .queryOne("id, number,keyfields", new QFilter[]{new QFilter("number", "=", confItemName)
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
        int BATCH_NUMS = 200;
        // 计算总页数
        int totalPages = (newDataDynList.size() + BATCH_NUMS - 1) / BATCH_NUMS;
        LOG.info("newDataDynList.size={},totalPages={}", newDataDynList.size(), totalPages);
        // 逐页处理数据
        for (int i = 0; i < totalPages; i++) {
            // 将每页的数据转换成DynamicObject数组
            int fromIndex = i * BATCH_NUMS;
            // The last page is cut at the list size. For 450 objects the pages cover 0 to 200, 200
            // to 400 and 400 to 450.
            int toIndex = Math.min(fromIndex + BATCH_NUMS, newDataDynList.size());
            // subList is a view of the caller's list; it is copied into an array for each save
            // call.
            List<DynamicObject> subList = newDataDynList.subList(fromIndex, toIndex);
            // 将DynamicObject数组保存到数据库
            entityService.save(subList.toArray(new DynamicObject[0]));
        }
    }

}
