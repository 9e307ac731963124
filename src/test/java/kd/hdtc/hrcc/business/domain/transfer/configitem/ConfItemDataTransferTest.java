/*
 * Covers exporting configuration-item data into MainEntityBo packages and importing them into
 * another account. The sample job references a position, both registered as config items, plus
 * orgs of which one is preset. Tests move to the target account by appending "b" to the
 * RequestContext account id, recreate config items and base data there, and import each package
 * through a JSON URL in the temp-file cache. Assertions cover key-field matching, related
 * entities, history versions, post services and per-row failures.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.ServiceRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 配置项数据的导出与导入
 */
public class ConfItemDataTransferTest extends AccountTestBase {

    /**
     * 样例：职位（配置项）引用岗位（配置项），岗位与职位引用组织（非配置项，一个为预置数据）
     */
    public static DynamicObject saveSampleJob() {
        DynamicObject org = save("tst_org", "number", "o1", "name", "总部");
        // issyspreset marks this org as preset, so exports leave it out of the referenced base
        // data.
        DynamicObject presetOrg = save("tst_org", "number", "o2", "name", "预置组织", "issyspreset", true);
        DynamicObject position = save("tst_position", "number", "p1", "name", "经理岗", "org", org);
        // Registering tst_position as a config item as well makes the job export include its
        // referenced position.
        save("hrcc_configitems", "number", "tst_job", "name", "职位");
        save("hrcc_configitems", "number", "tst_position", "name", "岗位");
        DynamicObject job = save("tst_job", "number", "j1", "name", "经理", "position", position);
        // orgs is a multi-value base-data field; each entry holds the org in fbasedataid, and the
        // non-preset org is added first.
        DynamicObjectCollection orgs = job.getDynamicObjectCollection("orgs");
        orgs.addNew().set("fbasedataid", org);
        orgs.addNew().set("fbasedataid", presetOrg);
        // Grade entry with a nested step entry, so exports carry both levels.
        DynamicObject grade = job.getDynamicObjectCollection("gradeentry").addNew();
        grade.set("grade", "M1");
        grade.set("gradetype", "A");
        grade.set("ismain", true);
        grade.set("gradename", "一级");
        grade.getDynamicObjectCollection("stepentry").addNew().set("step", "S1");
        // Saved again so the entries added after the first save are stored.
        save(job);
        return job;
    }

    static List<MainEntityBo> export(DynamicObject job) {
        return export("tst_job", job.getPkValue());
    }

    /**
     * 按 id 导出配置项实体数据
     */
    static List<MainEntityBo> export(String entityNumber, Object... ids) {
        // Filters the entity on field id with comparison "in" over the given ids.
        TransferDataParamBo paramBo = new TransferDataParamBo(entityNumber, entityNumber, "id", "");
        paramBo.setCp("in");
        paramBo.setFieldValueList(Arrays.asList(ids));
        return ServiceFactory.createInstance(IConfigItemDomainService.class).getConfItemData(paramBo, new ArrayList<>(2), 0);
    }

    @Test
    void exportsItemWithReferencedItemAndNotPresetBaseData() {
        DynamicObject job = saveSampleJob();
        List<MainEntityBo> mainEntityBoList = export(job);
        // The job package comes first, followed by the position it references.
        assertEquals("[tst_job, tst_position]", mainEntityBoList.stream().map(MainEntityBo::getEntityNumber).collect(Collectors.toList()).toString());
        MainEntityBo jobBo = mainEntityBoList.get(0);
        assertEquals(1, jobBo.getRowDataBoList().size());
        // tst_org is not a config item, so it appears as referenced base data holding only the
        // non-preset org id.
        SysConfItemBo orgBo = jobBo.getSysConfItemBoList().get(0);
        assertEquals("tst_org", orgBo.getConfItemEntityNumber());
        Object orgId = ((DynamicObject) job.getDynamicObjectCollection("orgs").get(0).get("fbasedataid")).getPkValue();
        assertEquals(Collections.singleton(orgId), orgBo.getIdValSet());
        // The position package refers to the same non-preset org.
        assertEquals(Collections.singleton(orgId), mainEntityBoList.get(1).getSysConfItemBoList().get(0).getIdValSet());
    }

    /**
     * 导出数据包 JSON 放入临时文件缓存后导入当前账套
     */
    static Map<String, Object> importPackage(MainEntityBo mainEntityBo) {
        // Serializes the package to JSON, stores it in the temp-file cache with 600 as the last
        // argument, and passes the returned URL to the import.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(mainEntityBo.getEntityNumber() + ".json",
                new ByteArrayInputStream(JSON.toJSONString(mainEntityBo).getBytes(StandardCharsets.UTF_8)), 600);
        return ServiceFactory.createInstance(IConfigItemDomainService.class).handleConfItemImportData(url);
    }

    @Test
    void importsExportedItemIntoAnotherAccountByKeyFields() {
        DynamicObject job = saveSampleJob();
        // In the source account a duty row references the job through the duty relation.
        saveDutyRelation();
        save("tst_jobduty", "number", "d1", "duty", "管理", "job", job);
        List<MainEntityBo> packages = export(job);
        String source = RequestContext.get().getAccountId();
        // From here on every save and load works in the target account.
        RequestContext.get().setAccountId(source + "b");
        // Copies both orgs into the target so the job's org references resolve.
        for (DynamicObject org : job.getDynamicObjectCollection("orgs")) {
            save(org.getDynamicObject("fbasedataid"));
        }
        // keyfields number makes imported rows match existing target rows by number.
        save("hrcc_configitems", "number", "tst_job", "name", "职位", "keyfields", "number");
        save("hrcc_configitems", "number", "tst_position", "name", "岗位", "keyfields", "number");
        saveDutyRelation();
        // Target rows with the same numbers but other names, which the import should update in
        // place.
        DynamicObject oldPosition = save("tst_position", "number", "p1", "name", "旧岗位");
        DynamicObject oldJob = save("tst_job", "number", "j1", "name", "旧职位", "position", oldPosition);
        // The position package is imported before the job package so the job's position reference
        // can be found.
        assertEquals("{msg=, code=0, dev_msg=, failedCount=0, successCount=1}", importPackage(packages.get(1)).toString());
        assertEquals("{msg=, code=0, dev_msg=, failedCount=0, successCount=1}", importPackage(packages.get(0)).toString());
        DynamicObject[] jobs = BusinessDataServiceHelper.load("tst_job", "id,number,name,position,orgs,gradeentry", null);
        assertEquals(1, jobs.length);
        // The existing job keeps its primary key, its name is overwritten with "经理", and its
        // position points to the existing target position.
        assertEquals(oldJob.getPkValue(), jobs[0].getPkValue());
        assertEquals("经理", jobs[0].getString("name"));
        assertEquals(oldPosition.getPkValue(), jobs[0].getDynamicObject("position").getPkValue());
        assertEquals(2, jobs[0].getDynamicObjectCollection("orgs").size());
        assertEquals("M1", jobs[0].getDynamicObjectCollection("gradeentry").get(0).getString("grade"));
        DynamicObject[] positions = BusinessDataServiceHelper.load("tst_position", "id,name", null);
        assertEquals(1, positions.length);
        assertEquals("经理岗", positions[0].getString("name"));
        DynamicObject[] duties = BusinessDataServiceHelper.load("tst_jobduty", "id,job", null);
        assertEquals(1, duties.length);
        // The duty row is imported and relinked to the target job's primary key.
        assertEquals(oldJob.getPkValue(), duties[0].getDynamicObject("job").getPkValue());
    }

    /**
     * 一行校验失败时，其余行的管控数据照常写入，失败行的不写入
     */
    @Test
    void controlRowsOfValidRowsAreWrittenWhenAnotherRowFails() {
        DynamicObject job = saveSampleJob();
        // job2 references an org that exists only in the source account.
        DynamicObject job2 = save("tst_job", "number", "j2", "name", "副经理");
        DynamicObject sourceOnlyOrg = save("tst_org", "number", "o9", "name", "只在源账套");
        job2.getDynamicObjectCollection("orgs").addNew().set("fbasedataid", sourceOnlyOrg);
        save(job2);
        for (DynamicObject dyn : new DynamicObject[]{job, job2}) {
            // Writes a control row for each job in T_TST_JOBUSEREG directly through SQL.
            DB.execute(DBRoute.of("hr"), "INSERT INTO T_TST_JOBUSEREG (FDATAID, FORGID) VALUES (?, ?)", new Object[]{dyn.getPkValue(), sourceOnlyOrg.getPkValue()});
        }
        List<MainEntityBo> packages = export("tst_job", job.getPkValue(), job2.getPkValue());
        RequestContext.get().setAccountId(RequestContext.get().getAccountId() + "b");
        // Only the sample job's orgs are copied, so job2's org is missing in the target.
        for (DynamicObject org : job.getDynamicObjectCollection("orgs")) {
            save(org.getDynamicObject("fbasedataid"));
        }
        save("hrcc_configitems", "number", "tst_job", "name", "职位", "keyfields", "number");
        save("hrcc_configitems", "number", "tst_position", "name", "岗位", "keyfields", "number");
        // The position package goes first; its result is not checked.
        importPackage(packages.get(1));
        Map<String, Object> result = importPackage(packages.get(0));
        // The job2 row fails and the sample job row succeeds.
        assertEquals(1, result.get("successCount"));
        assertEquals(1, result.get("failedCount"));
        // Afterwards the control table holds only the sample job's id.
        assertEquals(Collections.singletonList(job.getPkValue()), DB.query(DBRoute.of("hr"), "SELECT FDATAID FROM T_TST_JOBUSEREG", rs -> {
            List<Object> dataIdList = new ArrayList<>(2);
            while (rs.next()) {
                dataIdList.add(rs.getLong(1));
            }
            return dataIdList;
        }));
    }

    /**
     * 历史模型实体的事件组及其三个事件实体
     */
    static void saveHisJobEventGroup() {
        // Defaults to key field number with needallhis true.
        saveHisJobEventGroup("number", true);
    }

    /**
     * Links the history entity to its three event entities through the event group and registers
     * it as a config item with the given key fields and needallhis flag.
     */
    static void saveHisJobEventGroup(String keyFields, boolean needAllHis) {
        save("hbp_hiseventgroup", "number", "tst_hisjob", "entity", save("bos_entityobject", "number", "tst_hisjob"),
                "evententity", save("bos_entityobject", "number", "tst_hisjobevent"),
                "busevententity", save("bos_entityobject", "number", "tst_hisjobbizevent"),
                "hisevententity", save("bos_entityobject", "number", "tst_hisjobverevent"));
        save("hrcc_configitems", "number", "tst_hisjob", "name", "历史职位", "keyfields", keyFields, "needallhis", needAllHis);
    }

    static DynamicObject saveHisJob(String number, DynamicObject org) {
        // The first version has datastatus "2". Its boid can only be set to its own primary key
        // after the first save, so it is saved twice.
        DynamicObject first = save("tst_hisjob", "number", number, "name", number, "org", org, "datastatus", "2");
        first.set("boid", first.getPkValue());
        save(first);
        // The current version shares the first row's boid and has datastatus "1".
        save("tst_hisjob", "number", number, "name", number + "v2", "org", org, "boid", first.getPkValue(),
                "iscurrentversion", true, "datastatus", "1");
        // Chains the events: the business event refers to the boid and the event, and the version
        // event refers to the business event.
        DynamicObject event = save("tst_hisjobevent", "number", "E" + number);
        DynamicObject bizEvent = save("tst_hisjobbizevent", "boid", first.getPkValue(), "event", event.getPkValue());
        save("tst_hisjobverevent", "busievent", bizEvent.getPkValue());
        return first;
    }

    @Test
    void importsHistoryModelRowsAndFailsRowWithMissingF7() {
        saveHisJobEventGroup();
        DynamicObject org = save("tst_org", "number", "o1", "name", "总部");
        DynamicObject h1 = saveHisJob("h1", org);
        // h2's org exists only in the source account, so its rows should fail in the target.
        DynamicObject h2 = saveHisJob("h2", save("tst_org", "number", "o9", "name", "只在源账套"));
        List<MainEntityBo> packages = export("tst_hisjob", h1.getPkValue(), h2.getPkValue());
        RequestContext.get().setAccountId(RequestContext.get().getAccountId() + "b");
        saveHisJobEventGroup();
        // Only o1 is copied to the target.
        save(org);
        Map<String, Object> result = importPackage(packages.get(0));
        // Both versions of h1 succeed and both of h2 fail; the message names the missing org's
        // number o9.
        assertEquals(2, result.get("successCount"));
        assertEquals(2, result.get("failedCount"));
        assertTrue(result.get("msg").toString().contains("编码：o9"), result.get("msg").toString());
        DynamicObject[] hisJobs = BusinessDataServiceHelper.load("tst_hisjob", "id,number,boid", null);
        assertEquals(2, hisJobs.length);
        // Only h1 rows are saved in the target.
        assertTrue(Arrays.stream(hisJobs).allMatch(hisJob -> "h1".equals(hisJob.getString("number"))));
        for (String eventEntity : new String[]{"tst_hisjobevent", "tst_hisjobbizevent", "tst_hisjobverevent"}) {
            // Each event entity gets exactly one row, from h1.
            assertEquals(1, BusinessDataServiceHelper.load(eventEntity, "id", null).length, eventEntity);
        }
        // The import also writes a backup log row for tst_hisjob.
        DynamicObject bakLog = BusinessDataServiceHelper.loadSingle("hrcc_confbaklog", "confentitynumber,entitynumber,clienturl", null);
        assertEquals("tst_hisjob", bakLog.getString("entitynumber"));
    }

    /**
     * 业务对象行（id 即 boid，当前版本）与其生效版本行
     */
    static List<Object> saveHisJobBo(String number, DynamicObject org) {
        // The business-object row is the current version and takes its own primary key as boid
        // after a second save.
        DynamicObject bo = save("tst_hisjob", "number", number, "name", number, "org", org, "iscurrentversion", true, "datastatus", "1");
        bo.set("boid", bo.getPkValue());
        save(bo);
        // The version row points to the business object through boid.
        DynamicObject version = save("tst_hisjob", "number", number, "name", number, "org", org, "boid", bo.getPkValue(), "datastatus", "1");
        return Arrays.asList(bo.getPkValue(), version.getPkValue());
    }

    /**
     * 不需全部历史时按两个关键字段与版本标识匹配目标账套数据，包中数据改用目标账套的 id 与 boid
     */
    @Test
    void historyRowsMatchTargetByTwoKeyFields() {
        // Matches on two key fields, number and enable, with needallhis false.
        saveHisJobEventGroup("number,enable", false);
        DynamicObject org = save("tst_org", "number", "o1", "name", "总部");
        MainEntityBo hisJobBo = export("tst_hisjob", saveHisJobBo("h1", org).toArray()).get(0);
        RequestContext.get().setAccountId(RequestContext.get().getAccountId() + "b");
        saveHisJobEventGroup("number,enable", false);
        save(org);
        // The target holds its own h1 business object and version under different ids.
        List<Object> targetIds = saveHisJobBo("h1", org);
        assertEquals(0, importPackage(hisJobBo).get("failedCount"));
        DynamicObject[] hisJobs = BusinessDataServiceHelper.load("tst_hisjob", "id,boid", null);
        // No new rows appear: the package rows take over the target's two ids.
        assertEquals(new HashSet<>(targetIds), Arrays.stream(hisJobs).map(DynamicObject::getPkValue).collect(Collectors.toSet()));
        // Each row's boid is the target business object's id.
        assertTrue(Arrays.stream(hisJobs).allMatch(hisJob -> targetIds.get(0).equals(hisJob.get("boid"))));
    }

    /**
     * 测试用后置服务：编码为 p2 的数据处理失败
     */
    public static class PostService {

        /**
         * Returns success(null) when no row is numbered p2; otherwise it fails with a map from
         * each p2 id to its message.
         */
        public HRMServiceResult afterImport(String entityNumber, Map<Object, String> idVsNumMap) {
            Map<Object, String> errMap = new HashMap<>(2);
            idVsNumMap.forEach((id, number) -> {
                if ("p2".equals(number)) {
                    errMap.put(id, "岗位 p2 已停用");
                }
            });
            return errMap.isEmpty() ? HRMServiceResult.success(null) : HRMServiceResult.fail("failed", errMap);
        }
    }

    @Test
    void postServiceReportsErrorForOneRow() {
        // Registers the service under cloud hr, app hspm and service tstPostService, the same
        // names the post-service row below refers to.
        ServiceRegistry.register("hr", "hspm", "tstPostService", new PostService());
        // batchcount 1 together with methodname afterImport on the registered service.
        DynamicObject postService = save("hrcc_postservice", "number", "tst_post", "cloudnumber", "HR", "appnumber", "hspm",
                "servicenumber", "tstPostService", "methodname", "afterImport", "batchcount", 1, "description", "测试后置");
        // In the source account the post service is attached to the tst_position config item.
        DynamicObject item = save("hrcc_configitems", "number", "tst_position", "name", "岗位", "keyfields", "number");
        item.getDynamicObjectCollection("postservice").addNew().set("fbasedataid", postService);
        save(item);
        DynamicObject p1 = save("tst_position", "number", "p1", "name", "岗位1");
        DynamicObject p2 = save("tst_position", "number", "p2", "name", "岗位2");
        MainEntityBo positionBo = export("tst_position", p1.getPkValue(), p2.getPkValue()).get(0);
        RequestContext.get().setAccountId(RequestContext.get().getAccountId() + "b");
        // In the target the config item has key field number and no post service entries.
        save("hrcc_configitems", "number", "tst_position", "name", "岗位", "keyfields", "number");
        Map<String, Object> result = importPackage(positionBo);
        // Clears the registration right after the import, before the assertions.
        ServiceRegistry.reset();
        assertEquals(1, result.get("successCount"));
        assertEquals(1, result.get("failedCount"));
        // The message combines the post service's description with its error text for p2.
        assertTrue(result.get("msg").toString().contains("“测试后置”处理错误信息：岗位 p2 已停用"), result.get("msg").toString());
    }

    @Test
    void historyRowsOfAnotherBusinessObjectInTargetAreRejectedNotSaved() {
        saveHisJobEventGroup();
        DynamicObject org = save("tst_org", "number", "o1", "name", "总部");
        DynamicObject h1 = saveHisJob("h1", org);
        MainEntityBo hisJobBo = export("tst_hisjob", h1.getPkValue()).get(0);
        RequestContext.get().setAccountId(RequestContext.get().getAccountId() + "b");
        saveHisJobEventGroup();
        save(org);
        // The target already has its own h1 history under a different boid.
        saveHisJob("h1", org);
        Map<String, Object> result = importPackage(hisJobBo);
        assertEquals(0, result.get("successCount"));
        // With needallhis true, both package rows are rejected with a message and none is saved.
        assertEquals(2, result.get("failedCount"));
        assertTrue(result.get("msg").toString().contains("需要全部历史版本的数据不能导入"), result.get("msg").toString());
        // The two rows are the target's own h1 versions.
        assertEquals(2, BusinessDataServiceHelper.load("tst_hisjob", "id", null).length);
    }

    /**
     * 职位配置项的关联子实体：职位职责按 job 字段关联职位 id
     */
    static void saveDutyRelation() {
        // Relation 1: tst_jobduty rows belong to a job through their job field, which holds
        // tst_job.id.
        saveRelation("1", "tst_job", "id", "tst_jobduty", "job");
    }

    static void saveRelation(String longNumber, String sourceEntity, String sourceField, String relEntity, String relField) {
        // Always attaches the relation to the tst_job config item of the current account, so that
        // item must already exist.
        DynamicObject item = BusinessDataServiceHelper.loadSingle("hrcc_configitems", "id", new QFilter[]{new QFilter("number", "=", "tst_job")});
        save("hrcc_relentityconf", "longnumber", longNumber, "keyfields", "number", "configitem", item, "configitemnumber", "tst_job",
                "sourceentity", save("bos_entityobject", "number", sourceEntity), "sourcefieldnumber", sourceField,
                "relentity", save("bos_entityobject", "number", relEntity), "relfieldnumber", relField);
    }

    /**
     * 每行职责挂在自己的职位下；前一关联实体没有数据时，其后的关联照常读取
     */
    @Test
    void relatedRowsKeepOwnSourceAndLaterRelationsLoad() {
        DynamicObject job = saveSampleJob();
        DynamicObject job2 = save("tst_job", "number", "j2", "name", "副经理");
        saveDutyRelation();
        // Relation 2 joins tst_hisjob by number, but no history jobs exist; relation 3 then hangs
        // tst_org off tst_hisjob.org.
        saveRelation("2", "tst_job", "number", "tst_hisjob", "number");
        saveRelation("3", "tst_hisjob", "org", "tst_org", "id");
        // Relation 4 loads the job's position by id, after the empty relation 2.
        saveRelation("4", "tst_job", "position", "tst_position", "id");
        DynamicObject d1 = save("tst_jobduty", "number", "d1", "job", job);
        DynamicObject d2 = save("tst_jobduty", "number", "d2", "job", job2);
        MainEntityBo jobBo = export("tst_job", job.getPkValue(), job2.getPkValue()).get(0);
        // Only duties and positions come out: the empty tst_hisjob relation and the tst_org
        // relation hanging off it add nothing, and the later position relation still loads.
        assertEquals("[tst_jobduty, tst_position]", jobBo.getRelEntityBoList().stream().map(RelEntityBo::getEntityNumber).collect(Collectors.toList()).toString());
        // Each duty's struct id is its job id, then "!", then its own id, so each duty stays under
        // its own job.
        assertEquals(new HashSet<>(Arrays.asList(job.getPkValue() + "!" + d1.getPkValue(), job2.getPkValue() + "!" + d2.getPkValue())),
                jobBo.getRelEntityBoList().get(0).getRowDataBoList().stream().map(RowDataBo::getStructLongId).collect(Collectors.toSet()));
    }
}
