/*
 * Rebuilds the system-preset configuration tree, its configuration items and their pack schemes as
 * a scheduled task. execute runs fixed steps in a set order: it deletes fixed tree nodes and
 * items, presets a root, a branch and three items, and reconciles existing preset groups and
 * items. It then syncs the tree and then the items, and builds one pack scheme per cloud and per
 * cloud_app from every enabled preset item. Each domain-service call returns a JSONObject, and a
 * non-"true" success flag becomes a KDBizException that stops the remaining steps. The three
 * services set in the constructor and the static NUM_ID_MAPPER are shared by all steps.
 */
package kd.hdtc.hrcc.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.serviceImpl.ScheduleManagerImpl;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfItemPresetDataSyncTask extends AbstractTask {

    private final static Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    private IConfigItemDomainService configItemDomainService;

    private IConfigItemEntityService configItemEntityService;

    private IConfigGroupEntityService configGroupEntityService;

    /**
     * All three services are resolved here and reused by every step of execute. The domain service
     * is obtained through createInstance, while the two entity services come from getService.
     */
    public ConfItemPresetDataSyncTask() {
        this.configItemDomainService = ServiceFactory.createInstance(IConfigItemDomainService.class);
        this.configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
        this.configGroupEntityService = ServiceFactory.getService(IConfigGroupEntityService.class);
    }

    private static final String SUCCESS = "success";

    // 要生成要有的方案的编码和id，必须写在该map中。
    private static final Map<String, Long> NUM_ID_MAPPER = new HashMap<>(38);

    static {
        // Keys use the same format as the scheme numbers built in getPackSchemePresetParamBoList:
        // a cloud code alone or cloud_app. A scheme whose key is listed here always gets this
        // fixed id, and any other key gets a freshly generated id on every run.
        // deleteExistPackScheme reads both the keys and the values.
        NUM_ID_MAPPER.put("HRMP_hrcs", 2096509960656566289L);
        NUM_ID_MAPPER.put("HR_hspm", 2096509960656566283L);
        NUM_ID_MAPPER.put("HRMP_brm", 2096509960656566286L);
        NUM_ID_MAPPER.put("WTC", 2096509960656566305L);
        NUM_ID_MAPPER.put("ODC_hjm", 2096509960656566293L);
        NUM_ID_MAPPER.put("WTC_wtp", 2096509960656566308L);
        NUM_ID_MAPPER.put("HDTC", 2096509960656566274L);
        NUM_ID_MAPPER.put("HR", 2096509960656566276L);
        NUM_ID_MAPPER.put("HRMP", 2096509960656566285L);
        NUM_ID_MAPPER.put("ODC", 2096509960656566292L);
        NUM_ID_MAPPER.put("WTC_wts", 2096509960656566309L);
        NUM_ID_MAPPER.put("HR_ham", 2096509960656566277L);
        NUM_ID_MAPPER.put("ESC_hssc", 2096509960656566273L);
        NUM_ID_MAPPER.put("ESC", 2096509960656566272L);
        NUM_ID_MAPPER.put("SIT_itc", 2096509960656566296L);
        NUM_ID_MAPPER.put("HRMP_hies_cs", 2096509960656566288L);
        NUM_ID_MAPPER.put("HR_hlcm", 2096509960656566279L);
        NUM_ID_MAPPER.put("ODC_homs", 2096509960656566294L);
        NUM_ID_MAPPER.put("SWC_hcdm", 2096509960656566299L);
        NUM_ID_MAPPER.put("HR_hom", 2096509960656566280L);
        NUM_ID_MAPPER.put("SWC_hsas", 2096509960656566301L);
        NUM_ID_MAPPER.put("SWC", 2096509960656566298L);
        NUM_ID_MAPPER.put("WTC_wtbd", 2096509960656566306L);
        NUM_ID_MAPPER.put("HR_htm", 2096509960656566284L);
        NUM_ID_MAPPER.put("HRMP_hbss", 2096509960656566287L);
        NUM_ID_MAPPER.put("HR_hpb", 2096509960656566281L);
        NUM_ID_MAPPER.put("SWC_hspp", 2096509960656566303L);
        NUM_ID_MAPPER.put("SWC_hpdi", 2096509960656566300L);
        NUM_ID_MAPPER.put("HR_hdm", 2096509960656566278L);
        NUM_ID_MAPPER.put("HRMP_hrss", 2096509960656566291L);
        NUM_ID_MAPPER.put("HR_hpfs", 2096509960656566282L);
        NUM_ID_MAPPER.put("SWC_pcs", 2096509960656566304L);
        NUM_ID_MAPPER.put("HRMP_hric", 2096509960656566290L);
        NUM_ID_MAPPER.put("WTC_wtis", 2096509960656566307L);
        NUM_ID_MAPPER.put("HDTC_hrdi", 2096509960656566275L);
        NUM_ID_MAPPER.put("HDTC_hrcc", 2096509960656566310L);
        NUM_ID_MAPPER.put("SWC_hsbs", 2096509960656566302L);
        NUM_ID_MAPPER.put("SIT_sitbs", 2096509960656566297L);
        NUM_ID_MAPPER.put("SIT", 2096509960656566295L);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("ConfItemPresetDataSyncTask start,map={},getLang={}", map, requestContext.getLang());
        LOG.info("ConfItemPresetDataSyncTask,curUserId={},userName={}", requestContext.getCurrUserId(), requestContext.getUserName());
        // The flag decides whether the task's schedule stays active after a successful run.
        Object isRepeatExecutionObj = map.get("isRepeatExecution");

        // Only the exact strings "true" and "false" are honoured, and null or any other text such
        // as "False" or "0" falls back to true. For example, {"isRepeatExecution": false} gives
        // "false" through toString, so the schedule is disabled at the end.
        boolean isRepeatExecution = Boolean.parseBoolean(
                isRepeatExecutionObj == null ? "true" : (isRepeatExecutionObj.toString().equals("false") || isRepeatExecutionObj.toString().equals("true") ? isRepeatExecutionObj.toString() : "true"));


        // The order matters. Deletion runs before presetting so the fixed records are recreated,
        // and syncing follows presetting so the new records are included. Pack schemes come last
        // because they are built from the items queried after the sync.
        try {
            // 删除原有的系统配置树
            offTheSysConfTree();

            // 删除原有的系统配置项
            offTheSysConfItem();

            // 预置树和配置项数据
            presetTreeAndConfItemData();

            // 判断现有的树和配置项是否需要处理。
            processExistGroupAndItem();

            // 同步配置树和配置项
            JSONObject configTreeResult = configItemDomainService.syncConfigTree(null, true);
            // The item sync starts only after the tree sync has returned, so the items can
            // reference tree nodes that now exist.
            JSONObject configItemResult = configItemDomainService.syncConfigItem(null, true);
            handleResult(configTreeResult, configItemResult, "ConfItemPresetDataSyncTask end,configTreeResult={},configItemResult={}");

            // 根据所有预置的系统配置项，创建打包方案
            JSONObject presetRiccConfItemResult = configItemDomainService.presetRiccConfItemPackScheme(this.getPackSchemePresetParamBoList());
            // An empty result object counts as success here, just as it does in handleResult. Only
            // a non-empty result whose success field is not "true" throws, and that throw skips
            // disableTask.
            if (presetRiccConfItemResult.size() > 0 && !HRStringUtils.equals(presetRiccConfItemResult.getString(SUCCESS), "true")) {
                String treeMsg = presetRiccConfItemResult.getString("msg");
                String confItemResultMsg = presetRiccConfItemResult.getString("msg");
                throw new KDBizException(
                        new ErrorCode("presetRiccConfItemPackScheme", treeMsg + "\r\n" + confItemResultMsg + ""));
            }


            handleResult(configTreeResult, configItemResult, "ConfItemPresetDataSyncTask end,configTreeResult={},configItemResult={}");
        } catch (KDBizException exception) {
            throw exception;
        }
        // This is reached only when no exception was thrown, so a failed run never disables the
        // schedule.
        disableTask(isRepeatExecution);
    }

    // 删除原有的树及子树
    private void offTheSysConfTree() {
        // The four fixed tree ids are deleted in one call on ricc_configtree, before
        // presetTreeAndConfItemData rebuilds the tree.
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("ricc_configtree");

        List<Long> delSysTreeIdList = ImmutableList.of(
                1830015531491702784L,
                1830015532439615488L,
                1830015532565443584L,
                1830015533387527168L);
        entityService.delete(delSysTreeIdList.toArray(new Long[0]));
    }

    // 删除原有的配置项
    private void offTheSysConfItem() {
        // This deletes a fixed list of ricc_configitems ids in one call. Adding an id to this set
        // is the only way to include another item in the cleanup.
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("ricc_configitems");

        Set<Long> delSysConfItemIdSet = ImmutableSet.of(
                1830499931887113222L,
                1909373946516604928L,
                1909374936993105920L,
                1909375847517786112L,
                1909376368207071232L,
                1909377161333182464L,

                1909376826854213632L,
                1830499931887113224L,
                1834274254129110016L,
                1830499931887115269L,
                1830499931895501824L,
                1830499931895503886L,
                1830499931895503887L,
                1830499931895503872L,
                1961673128144808965L,
                1961673129688312837L,
                1966684414742233088L
        );
        entityService.delete(delSysConfItemIdSet.toArray(new Long[0]));
    }

    private void disableTask(boolean isRepeatExecution) {
        // With the default of true nothing happens here. With false, a new ScheduleManagerImpl
        // disables the schedule with the fixed number, so later triggers stop.
        if (!isRepeatExecution) {
            ScheduleManager scheduleManager = new ScheduleManagerImpl();
            scheduleManager.disableSchedule("3V2XOO4D5QB9");
        }
    }

    /**
     * 封装所有的预制的配置项及方案码
     *
     * @return List<PackSchemePresetParamBo> 封装好信息的List
     */
    public List<PackSchemePresetParamBo> getPackSchemePresetParamBoList() {
        // 预置打包计划参数
        List<PackSchemePresetParamBo> packSchemePresetParamBoList = new ArrayList<>(10);

        // 方案为组（及以上）下的打包，组的等级应该大于1
        QFilter filter = new QFilter("group.level", ">=", 2);
        // Both conditions are put into one filter: the item's group must be at level 2 or deeper,
        // and the item must be enabled. Together with the issyspreset condition below, only
        // enabled preset items under such groups are packed.
        filter.and(new QFilter("enable", "=", "1"));

        // 找到所有预置的配置项，依据id，名称，类型，编码，组名，组编码
        List<DynamicObject> sysPreConfItemDynList = this.configItemEntityService.queryOriginalList(
                // 需要查询的组字段
                "group.id,group.longnumber,group.level,group.name,group.number,group.parent,confignumber,id,number"
                , new QFilter[]{
                        // 预制的
                        new QFilter("issyspreset", "=", "1"),
                        // 组的等级应该大于1
                        filter
                }
                , "group.longnumber"
        );

        // With no matching items the list is returned empty before deleteExistPackScheme runs, so
        // existing schemes are kept.
        if (CollectionUtils.isEmpty(sysPreConfItemDynList)) {
            return packSchemePresetParamBoList;
        }

        // 将所有预置的配置项按照组的longnumber分组
        // key是云编码或云_应用编码，value是其下的配置项
        Map<String, List<DynamicObject>> confItemDynGroupMap = new LinkedHashMap<>(16);
        // Group names are keyed the same way as confItemDynGroupMap, which lets the scheme name be
        // found by scheme number.
        Map<String, String> groupInfoMap = getConfigGroupInfo();
        // 将所有的预置的配置项，遍历依照组进行分组
        for (DynamicObject dyn : sysPreConfItemDynList) {
            // 按长编码进行分组
            final String groupLongNumber = dyn.getString("group.longnumber");
            // For example, a longnumber of "HR.hspm.x" gives the cloud key "HR" and the cloud_app
            // key "HR_hspm". Every item therefore lands in exactly two lists. The LinkedHashMap
            // keeps keys in first-seen order, and that order follows the query's sort on
            // group.longnumber.
            final String[] longNumberArr = groupLongNumber.split("\\.");
            final String cloud = longNumberArr[0];
            confItemDynGroupMap.putIfAbsent(cloud, new ArrayList<>(10));
            confItemDynGroupMap.get(cloud).add(dyn);

            // The key is the first two longnumber segments joined by an underscore, which matches
            // the cloud_app keys in NUM_ID_MAPPER and in getConfigGroupInfo.
            String groupKey = longNumberArr[0] + "_" + longNumberArr[1];
            confItemDynGroupMap.putIfAbsent(groupKey, new ArrayList<>(10));
            confItemDynGroupMap.get(groupKey).add(dyn);
        }

        // 生成打包方案分录的id，每个配置项分别归入云和应用两个方案
        long[] entryIdArr = DB.genLongIds("hrcc_configitems", sysPreConfItemDynList.size() * 2);

        // The size of the map is the number of schemes that will be built, counting one per cloud
        // and one per cloud_app.
        LOG.info("配置项打包,数目：{}", confItemDynGroupMap.size());

        // 删除已存在的同编码打包方案
        deleteExistPackScheme(new ArrayList<>(NUM_ID_MAPPER.keySet()));
        // 根据组名称，生成组名+其后缀的名字作为方案名称。
        String schemeNameSuffix = ResManager.loadKDString("批量打包方案", "ConfItemPresetDataSyncTask_0", "hdtc-hrcc-business");
        String exprTran = ResManager.loadKDString("是否系统预置为否。", "ConfItemPresetDataSyncTask_1", "hdtc-hrcc-business");
        // j is shared across all schemes as the index into entryIdArr. Each item appears in two
        // lists, so j ends at exactly twice the item count, which is the number of ids generated.
        int j = 0;
        // 遍历模板，生成方案命名规则打包数据。
        for (Map.Entry<String, List<DynamicObject>> confItemEntry : confItemDynGroupMap.entrySet()) {
            // 该方案下包含的配置项
            List<DynamicObject> confItemDynList = confItemEntry.getValue();
            // 此处的cloudAndApp是组长编码第一节或前两节。即云或云+应用编码
            String cloudAndApp = confItemEntry.getKey();

            // 封装打包主体
            PackSchemePresetParamBo packSchemePresetParamBo = new PackSchemePresetParamBo();

            // A mapped number always reuses its fixed id, which also survived
            // deleteExistPackScheme. An unmapped number draws a new id, so its scheme id changes
            // on every run.
            packSchemePresetParamBo.setSchemeId(NUM_ID_MAPPER.containsKey(cloudAndApp) ? NUM_ID_MAPPER.get(cloudAndApp) : Long.valueOf(DB.genLongId("hrcc_configitems")));
            packSchemePresetParamBo.setSchemeNumber(cloudAndApp);
            // The name is the group's name found through groupInfoMap by the cloud or cloud_app
            // key, followed by the translated suffix.
            packSchemePresetParamBo.setSchemeName(groupInfoMap.get(cloudAndApp) + schemeNameSuffix );

            LOG.info("配置项打包,编码：{}，id:{},getSchemeName={}", cloudAndApp, NUM_ID_MAPPER.get(cloudAndApp), packSchemePresetParamBo.getSchemeName());
            // 封装打包分录
            List<PackSchemeEntryParamBo> schemeEntryParamBoList = packSchemePresetParamBo.getSchemeEntryParamBoList();


            // Each entry refers to one item by its id and number. The entry also carries the fixed
            // compare type "105", the field issyspreset and the translated expression text, so
            // every entry of every scheme shares the same condition.
            for (DynamicObject confItemDyn : confItemDynList) {
                PackSchemeEntryParamBo packSchemeEntryParamBo = new PackSchemeEntryParamBo();
                // 方案分录id
                packSchemeEntryParamBo.setSchemeEntryId(entryIdArr[j++]);

                // 配置项id，唯一
                packSchemeEntryParamBo.setSchemeItemId(confItemDyn.getLong("id"));
                // 默认配置编码
                packSchemeEntryParamBo.setItemNumber(confItemDyn.getString("number"));
                // 默认选项表达式
                packSchemeEntryParamBo.setExprTran(exprTran);
                // 比较符
                packSchemeEntryParamBo.setCompareType("105");
                // 系统字段
                packSchemeEntryParamBo.setFieldName("issyspreset");
                schemeEntryParamBoList.add(packSchemeEntryParamBo);
            }

            // Scheme objects are added in map order, so the cloud schemes and the cloud_app
            // schemes are interleaved as their keys were first met.
            packSchemePresetParamBoList.add(packSchemePresetParamBo);
        }

        return packSchemePresetParamBoList;
    }

    private Map<String, String> getConfigGroupInfo() {
        // Only groups matching the two shared constant filters are read, and their number, name
        // and parent are loaded.
        DynamicObject[] groups = this.configGroupEntityService.query("number,name,parent", new QFilter[]{QFilterConstants.Q_ENABLE, QFilterConstants.Q_PRESET});
        Map<String, String> groupInfoMap = new HashMap<>(16);
        for (DynamicObject group : groups) {
            DynamicObject parent = group.getDynamicObject("parent");
            String groupKey = group.getString("number");
            if (parent != null) {
                // A group with a parent is keyed as parentNumber_number, and a top-level group by
                // its number alone. For example, parent "HR" with child "hspm" gives "HR_hspm". A
                // later group with the same key overwrites the earlier name.
                groupKey = parent.getString("number") + "_" + groupKey;
            }
            groupInfoMap.put(groupKey, group.getString("name"));
        }

        return groupInfoMap;
    }

    /**
     * Builds a root tree node with parent 0 and a branch whose parent is the root's id. The three
     * items then point at the branch id. The longnumbers 99, 99.01 and 99.01.00x mirror that
     * hierarchy, so the branch and the items must keep these parent ids if the root id changes.
     */
    public void presetTreeAndConfItemData() {
        // 预置配置树树根参数
        List<PresetConfTreeParamBo> presetConfTreeParamBoList = new ArrayList<>(10);
        // 树根
        presetConfTreeParamBoList.add(
                new PresetConfTreeParamBo(
                        1830015537464390656L,
                        // HR交付工具云
                        ResManager.loadKDString("HR交付工具云", "ConfItemPresetDataSyncTask_2", "hdtc-hrcc-business"),
                        "HDTC",
                        "99",
                        0L
                )
        );

        // 树枝
        presetConfTreeParamBoList.add(
                new PresetConfTreeParamBo(
                        1866074162905400320L,
                        // HR配置中心
                        ResManager.loadKDString("HR配置中心", "ConfItemPresetDataSyncTask_3", "hdtc-hrcc-business"),
                        "hrcc",
                        "99.01",
                        // 父亲节点
                        1830015537464390656L
                )
        );

        // 预置配置项参数
        List<PresetConfItemParamBo> presetConfItemParamBoList = new ArrayList<>(10);
        // 基础配置 左
        presetConfItemParamBoList.add(
                new PresetConfItemParamBo(
                        1863124934734127104L,
                        // 基础配置项左树
                        ResManager.loadKDString("基础配置项左树", "ConfItemPresetDataSyncTask_4", "hdtc-hrcc-business"),
                        "hrcc_configtree",
                        "99.01.001",
                        "number",
                        1866074162905400320L,
                        "hrcc"
                )
        );

        // 基础配置 配置项
        presetConfItemParamBoList.add(
                new PresetConfItemParamBo(
                        1863126238726475776L,
                        // 基础配置项
                        ResManager.loadKDString("基础配置项", "ConfItemPresetDataSyncTask_5", "hdtc-hrcc-business"),
                        "hrcc_configitems",
                        "99.01.002",
                        "confignumber",
                        1866074162905400320L,
                        "hrcc"
                )
        );

        // 关联实体配置
        presetConfItemParamBoList.add(
                new PresetConfItemParamBo(
                        1863125442597232640L,
                        // 关联实体配置
                        ResManager.loadKDString("关联实体配置", "ConfItemPresetDataSyncTask_6", "hdtc-hrcc-business"),
                        "hrcc_relentityconf",
                        "99.01.003",
                        "id",
                        1866074162905400320L,
                        "hrcc"
                )
        );

        // The tree is synced before the items because the items name the branch node as their
        // parent.
        JSONObject syncPresetConfigTreeResult = configItemDomainService.syncPresetConfigTree(presetConfTreeParamBoList);
        JSONObject syncPresetConfigItemResult = configItemDomainService.syncPresetConfigItem(presetConfItemParamBoList);
        // A failure in either preset sync throws here and stops execute before the general tree
        // and item sync runs.
        handleResult(syncPresetConfigTreeResult, syncPresetConfigItemResult, "syncPresetConfigTreeResult={},syncPresetConfigItemResult={}");
    }

    /**
     * Checks run in a set order. If both result objects are empty, the method returns at once. If
     * each result is empty or has the success field "true", it returns quietly.
     */
    private void handleResult(JSONObject syncPresetConfigTreeResult, JSONObject syncPresetConfigItemResult, String logInfo) {
        if (syncPresetConfigTreeResult.size() == 0 && syncPresetConfigItemResult.size() == 0) {
            LOG.info("ConfItemPresetDataSyncTask.handleResult,all data sync finish!");
            return;
        }

        LOG.info(logInfo, syncPresetConfigTreeResult.toJSONString(), syncPresetConfigItemResult.toJSONString());
        if ((syncPresetConfigTreeResult.size() == 0 || HRStringUtils.equals(syncPresetConfigTreeResult.getString(SUCCESS), "true"))
                && (syncPresetConfigItemResult.size() == 0 || HRStringUtils.equals(syncPresetConfigItemResult.getString(SUCCESS), "true"))) {
            return;
        }

        // Otherwise both messages are joined with CRLF. For example, a tree msg of "a" and an item
        // msg of "b" give the ErrorCode message "a\r\nb".
        String treeMsg = syncPresetConfigTreeResult.getString("msg");
        String confItemResultMsg = syncPresetConfigItemResult.getString("msg");
        throw new KDBizException(
                new ErrorCode("ConfItemPresetDataSyncTaskSyncFail", treeMsg + "\r\n" + confItemResultMsg + ""));
    }

    /**
     * Deletes ricc_packscheme rows whose number is a mapped key but whose id is not one of the
     * mapped ids. The fixed-id schemes are kept and rebuilt, and schemes with unmapped numbers are
     * not touched here.
     */
    private void deleteExistPackScheme(List<String> schemeNumberList) {
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("ricc_packscheme");

        entityService.deleteByFilter(new QFilter[]{
                new QFilter("number", "in", schemeNumberList.toArray()),
                new QFilter("id", "not in", NUM_ID_MAPPER.values().toArray())
                });
    }

    /**
     * 处理已存在的系统预置配置树和配置项数据
     */
    private void processExistGroupAndItem() {
        // Collects the numbers of preset records from hrdt_configtree and hrdt_configitems and
        // passes each list to the domain service for checking and processing.
        final QFilter filter = new QFilter("issyspreset", "=", true);
        String numberField = "number";

        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("hrdt_configtree");

        // Groups are sorted by level, so the number list reaches itemTreeExistCheckAndProcess with
        // parents before their children.
        DynamicObject[] groupArr = entityService.query(
                numberField,
                new QFilter[]{filter},
                "level");

        // When no preset group exists, the tree check is skipped entirely and item processing
        // still runs.
        if (HDTCArrayUtils.isNotEmpty(groupArr)) {
            List<String> groupList = Lists.newArrayListWithCapacity(groupArr.length);
            Arrays.stream(groupArr).forEach(group -> groupList.add(group.getString(numberField)));
            configItemDomainService.itemTreeExistCheckAndProcess(groupList);
        }

        entityService = CommonEntityServiceFactory.getEntityService("hrdt_configitems");
        DynamicObject[] itemArr = entityService.query(
                numberField,
                new QFilter[]{filter});
        // Item numbers are handed over only when at least one preset item exists, without any sort
        // order.
        if (HDTCArrayUtils.isNotEmpty(itemArr)) {
            List<String> itemList = Lists.newArrayListWithCapacity(itemArr.length);
            Arrays.stream(itemArr).forEach(item -> itemList.add(item.getString(numberField)));
            // 检查并处理已存在的配置项
            configItemDomainService.itemExistCheckAndProcess(itemList);
        }
    }
}
