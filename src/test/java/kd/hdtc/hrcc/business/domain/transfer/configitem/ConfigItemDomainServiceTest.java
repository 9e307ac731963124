/*
 * Integration tests for the config-item domain service. Each test starts from a fresh two-level
 * group tree (A with child A.B) and two business-entity objects, saves hrcc_configitems rows
 * through item, calls the service, and then reads the stored rows back to check them. The tests
 * cover syncing groups and items into the ricc_ tables, deleting items, relation rows and ricc
 * trees, and building the delete-result form. They also cover batch creation with order numbers
 * and relation trees, relation text and required-field messages, and lookups by number, enable
 * state and subtree.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;

class ConfigItemDomainServiceTest extends AccountTestBase {

    /**
     * Reassigned before every test by seedGroups, so no test sees rows or objects left by another.
     */
    private IConfigItemDomainService service;
    private DynamicObject root;
    private DynamicObject group;
    private DynamicObject positionObj;
    private DynamicObject orgObj;

    @BeforeEach
    void seedGroups() {
        service = ServiceFactory.createInstance(IConfigItemDomainService.class);
        // The root is level 1 with longnumber "A", and the group points to it through parent with
        // longnumber "A.B". The ricc tree sync and the subtree lookup both rely on this parent
        // link.
        root = save("hrcc_configtree", "number", "A", "level", 1, "longnumber", "A", "orderfield", "20");
        group = save("hrcc_configtree", "number", "B", "level", 2, "parent", root, "longnumber", "A.B", "orderfield", "20.01");
        positionObj = save("bos_entityobject", "number", "tst_position", "name", "岗位");
        orgObj = save("bos_entityobject", "number", "tst_org", "name", "组织");
    }

    /**
     * The item's number copies the business entity's number, and every item sits under group with
     * orderfield "20.01.003". The batch test expects new items to continue from that value.
     */
    private DynamicObject item(DynamicObject bizEntity, String configNumber, boolean preset) {
        return save("hrcc_configitems", "number", bizEntity.getString("number"), "confignumber", configNumber,
                "bizentity", bizEntity, "group", group, "issyspreset", preset, "orderfield", "20.01.003");
    }

    /**
     * Collectors.toMap throws on a repeated number, so any duplicate row also fails the test that
     * calls this.
     */
    private static Map<String, DynamicObject> byNumber(String entityNumber, String fields) {
        return QueryServiceHelper.query(entityNumber, fields, null).stream()
                .collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn));
    }

    @Test
    void pushesGroupTreeAndItemsToRicc() {
        DynamicObject org = item(orgObj, "org_cfg", false);
        // With an empty confignumber, the ricc row is numbered "c_" plus the entity number
        // ("c_tst_position"), while "org_cfg" is kept as given. Tree numbers get the same prefix
        // ("c_A", "c_B").
        DynamicObject position = item(positionObj, "", false);

        assertEquals("true", service.syncConfigTree(null, false).getString("success"));
        assertEquals("true", service.syncConfigItem(null, false).getString("success"));

        Map<String, DynamicObject> trees = byNumber("ricc_configtree", "number,parent,longnumber");
        assertEquals(new HashSet<>(Arrays.asList("c_A", "c_B")), trees.keySet());
        // Ricc tree rows keep the hrcc ids, so c_B's parent equals the hrcc root's primary key.
        assertEquals(root.getPkValue(), trees.get("c_B").get("parent"));
        Map<String, DynamicObject> items = byNumber("ricc_configitems", "id,number,group,page.number");
        assertEquals(new HashSet<>(Arrays.asList("org_cfg", "c_tst_position")), items.keySet());
        assertEquals(group.getPkValue(), items.get("c_tst_position").get("group"));
        assertEquals("tst_position", items.get("c_tst_position").getString("page.number"));
        // The ricc row for position is read by the hrcc item id, which shows the synced item keeps
        // that id. Its rely entry must point at the org item.
        DynamicObject rely = QueryServiceHelper.queryOne("ricc_configitems", "relyitementry.relyitem",
                new QFilter("id", "=", position.getPkValue()).toArray());
        assertEquals(org.getPkValue(), rely.get("relyitementry.relyitem"));
        // The same dependency appears in getAllConfItemIdList: for tst_position it returns only
        // the org item's id.
        assertEquals(Collections.singleton(org.getLong("id")), service.getAllConfItemIdList(Collections.singleton("tst_position")).get("tst_position"));
    }

    @Test
    void deletesItemsHereAndInRicc() {
        DynamicObject org = item(orgObj, "org_cfg", true);
        DynamicObject position = item(positionObj, "pos_cfg", false);
        // This relation row belongs to position, and deleting position through batchDelConfigItem
        // must remove it as well.
        save("hrcc_relentityconf", "configitem", position, "configitemnumber", "tst_position");
        service.syncConfigTree(null, false);
        // syncConfigItem is run once with each flag value before the deletes are checked.
        service.syncConfigItem(null, true);
        service.syncConfigItem(null, false);
        Set<Long> ids = new HashSet<>(Arrays.asList(org.getLong("id"), position.getLong("id")));

        // Of the two ids only org was saved with issyspreset true, so exactly one preset row comes
        // back.
        assertEquals(1, service.getSysPresetConfigItemInfo(ids).length);
        JSONObject ricc = service.batchDelRiccConfigItem(ids);
        assertEquals("true", ricc.getString("success"));
        assertEquals(0, QueryServiceHelper.query("ricc_configitems", "id", null).size());
        service.batchDelConfigItem(Collections.singleton(position.getLong("id")));
        assertEquals(Collections.singleton("tst_org"), byNumber("hrcc_configitems", "number").keySet());
        assertEquals(0, QueryServiceHelper.query("hrcc_relentityconf", "id", null).size());
        // The preset org item, which batchDelConfigItem was not given, is removed here, leaving
        // hrcc_configitems empty.
        service.delConfItemAndRelCof(Collections.singletonList(org.getLong("id")));
        assertEquals(0, QueryServiceHelper.query("hrcc_configitems", "id", null).size());

        // 404L has no tree row. The existing trees are still deleted, and the response's data map,
        // keyed by that id, reports errorCode notExistRecords.
        JSONObject trees = service.delSysConfigTrees(Arrays.asList(root.getLong("id"), group.getLong("id"), 404L));
        assertEquals(0, QueryServiceHelper.query("ricc_configtree", "id", null).size());
        Map<String, Object> notExist = (Map<String, Object>) trees.getJSONObject("data").get(404L);
        assertEquals("notExistRecords", notExist.get("errorCode"));
    }

    @Test
    void reportsGroupDeleteWithOneFailure() {
        // A hand-built result with 3 bills: ids 1 and 2 succeed and id 3 fails validation with "in
        // use".
        OperationResult result = new OperationResult();
        result.setBillCount(3);
        result.getSuccessPkIds().addAll(Arrays.asList(1L, 2L));
        ValidateResult validateResult = new ValidateResult();
        validateResult.addErrorInfo(new OperateErrorInfo(3L, "in use"));
        ValidateResultCollection errors = new ValidateResultCollection();
        errors.addValidateError(validateResult);
        result.setValidateResult(errors);
        Map<Long, Object> delData = new HashMap<>();
        delData.put(1L, "a");
        delData.put(2L, "b");
        delData.put(3L, "c");
        // Id 2 is marked as missing in the sync result, yet the expected title still counts 2
        // successes and 1 failure.
        Map<Long, Object> syncFail = new HashMap<>();
        Map<String, String> notExist = new HashMap<>();
        notExist.put("errorCode", "notExistRecords");
        syncFail.put(2L, notExist);

        FormShowParameter parameter = service.getDelConfGroupFormShowParameter(delData, result, "删除", syncFail);

        assertEquals("bos_operationresult", parameter.getFormId());
        // Each error message is followed by "\r\n".
        assertEquals("in use\r\n", parameter.getCustomParam("errorMsg").toString());
        assertEquals("所选数据共3条分组，删除成功2条，失败1条。", parameter.getCustomParam("title"));
    }

    @Test
    void batchCreatesItemsAndSavesTheirRelationTree() {
        // This existing item already holds 20.01.003, so the two entry rows are expected to get
        // 20.01.004 and 20.01.005 in entry order.
        item(orgObj, "org_cfg", false);
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("tst_batchconfitem");
        form.set("group", group);
        // One relation row with id 11 and pid 0 links tst_position.org to tst_org.id, filed in the
        // map under the source entity number.
        Map<String, Object> relRow = new HashMap<>();
        relRow.put("id", 11L);
        relRow.put("pid", 0L);
        relRow.put("sourceentity", positionObj);
        relRow.put("targetentity", orgObj);
        relRow.put("sourcerelfield", "org");
        relRow.put("targetrelfield", "id");
        relRow.put("logicalrel", "=");
        Map<String, List<Map<String, Object>>> relInfo = new HashMap<>();
        relInfo.put("tst_position", new ArrayList<>(Collections.singletonList(relRow)));
        // The relation map is stored on the form as a Base64 string from SerializationUtils, and
        // the batch save reads it from there.
        form.set("relentityinfo", SerializationUtils.serializeToBase64(relInfo));
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entryentity");
        rows.addNew().set("bizentity", positionObj);
        rows.get(0).set("confignumber", "pos_cfg");
        rows.get(0).set("keyfields", ",number,");
        rows.addNew().set("bizentity", orgObj);
        rows.get(1).set("confignumber", "org_cfg2");

        List<Long> ids = service.batchSaveConfigItem(form);

        Map<String, String> orders = QueryServiceHelper.query("hrcc_configitems", "confignumber,orderfield", null).stream()
                .collect(Collectors.toMap(dyn -> dyn.getString("confignumber"), dyn -> dyn.getString("orderfield")));
        assertEquals("20.01.004", orders.get("pos_cfg"));
        assertEquals("20.01.005", orders.get("org_cfg2"));
        DynamicObject position = BusinessDataServiceHelper.loadSingle(ids.get(0), "hrcc_configitems");
        DynamicObjectCollection tree = position.getDynamicObjectCollection("treeentryentity");
        // loadRelEntityEntry fills the given tree from the relation rows stored for the item id;
        // here that is the single row from relRow.
        service.loadRelEntityEntry(tree, ids.get(0));
        assertEquals(1, tree.size());
        assertEquals("org", tree.get(0).getString("sourcerelfield"));
        assertEquals("tst_org", tree.get(0).getDynamicObject("targetentity").getString("number"));

        // The tree is replaced by a parent row 21 and a child row 22 (pid 21), then saved again
        // with changed keyfields.
        tree.clear();
        DynamicObject parent = tree.addNew();
        parent.set("id", 21L);
        parent.set("sourceentity", positionObj);
        parent.set("targetentity", orgObj);
        parent.set("sourcerelfield", "org");
        parent.set("targetrelfield", "id");
        DynamicObject child = tree.addNew();
        child.set("id", 22L);
        child.set("pid", 21L);
        child.set("sourceentity", orgObj);
        child.set("targetentity", positionObj);
        child.set("sourcerelfield", "id");
        child.set("targetrelfield", "org");
        position.set("keyfields", ",number,code,");
        service.saveConfigItem(position, true);

        Map<Object, DynamicObject> rels = QueryServiceHelper.query("hrcc_relentityconf", "id,longnumber,parent,keyfields", null)
                .stream().collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn));
        assertEquals(new HashSet<>(Arrays.asList(21L, 22L)), rels.keySet());
        // longnumber joins ids from the root down with "!", giving "21!22". The row keeps
        // ",number," even though the item's keyfields were set to ",number,code," before the save.
        assertEquals("21!22", rels.get(22L).getString("longnumber"));
        assertEquals(21L, rels.get(22L).get("parent"));
        assertEquals(",number,", rels.get(22L).getString("keyfields"));
        service.loadRelEntityEntry(tree, ids.get(0));
        assertEquals(21L, tree.get(1).getLong("pid"));
        // Starting at layer 0, looking up parent id 21 in the tree gives layer 1.
        assertEquals(1, service.getCurrentLayer(tree.get(1).getLong("pid"), tree, 0));
        assertEquals("20.01.004", service.queryNewConfigItemOrderField(position));
    }

    @Test
    void showsAndChecksRelationRows() {
        DynamicObject position = item(positionObj, "pos_cfg", false);
        DynamicObjectCollection tree = position.getDynamicObjectCollection("treeentryentity");
        DynamicObject row = tree.addNew();
        row.set("sourceentity", positionObj);
        row.set("targetentity", orgObj);
        row.set("sourcerelfield", "org");
        row.set("targetrelfield", "number");
        row.set("logicalrel", "=");
        // This row has only a source entity, so the message names that entity by its name 组织 and
        // lists the three empty fields.
        DynamicObject incomplete = tree.addNew();
        incomplete.set("sourceentity", orgObj);

        List<Map<String, Object>> info = service.assembleReturnInfo(tree);
        // Each relation becomes "sourceName.sourceField=targetName.targetField" followed by "\n",
        // using the entity names rather than their numbers.
        assertEquals("岗位.org=组织.number\n", service.getWriteBackRelEntity(info).getLocaleValue());
        assertEquals("实体名称组织对应的\"实体字段、关联实体名称、关联实体字段\"为空；", service.getRelEntityRequireMsgTip(tree));

        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("tst_batchconfitem");
        // For tst_position, the expected result is a single row whose fbasedataid holds tst_org.
        DynamicObjectCollection rel = service.handleRelConfigItem("tst_position", form, 1);
        assertEquals(Collections.singletonList("tst_org"), rel.stream()
                .map(d -> d.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList()));

        // After saveConfigItemNotOp, the only row with confignumber pos_cfg must be the one with
        // id 99.
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("hrcc_configitems");
        copy.set("id", 99L);
        copy.set("number", "tst_position");
        copy.set("confignumber", "pos_cfg");
        service.saveConfigItemNotOp(new DynamicObject[]{copy});
        assertEquals(Collections.singletonList(99L), QueryServiceHelper.query("hrcc_configitems", "id",
                new QFilter("confignumber", "=", "pos_cfg").toArray()).stream().map(d -> d.get("id")).collect(Collectors.toList()));
    }

    @Test
    void looksUpItemsCountsAndSubtrees() {
        DynamicObject org = item(orgObj, "org_cfg", true);
        item(positionObj, "pos_cfg", false);
        // This row has enable "0" and no bizentity. The enable-filtered lookups below must leave
        // it out.
        save("hrcc_configitems", "number", "tst_disabled", "confignumber", "dis_cfg", "group", group, "enable", "0");

        assertEquals(Collections.singleton("tst_org"), Arrays.stream(service.getEnableConfigItemByNumbers(
                new HashSet<>(Arrays.asList("tst_org", "tst_disabled")))).map(d -> d.getString("number")).collect(Collectors.toSet()));
        assertEquals(new HashSet<>(Arrays.asList("tst_org", "tst_position")), service.getConfigItemNumber());
        assertEquals(org.getPkValue(), service.getConfigItemInfoByConfigItemNumbers(Collections.singleton("org_cfg"))[0].getPkValue());
        // Only the org item is preset. Exactly one item is counted as extend, even though the
        // position item and the disabled item are both non-preset.
        assertEquals(1, service.queryPresetConfigNumber());
        assertEquals(1, service.queryExtendConfigNumber());
        // Three confignumbers are asked for: the enable-filtered lookup returns 2 rows and the
        // unfiltered one returns all 3.
        assertEquals(2, service.getEnableConfItemInfoByEntityNumbers("id,number",
                new HashSet<>(Arrays.asList("org_cfg", "pos_cfg", "dis_cfg")), "hrcc_configitems", "confignumber").size());
        assertEquals(3, service.getAllConfItemInfoByEntityNumbers("id,number",
                new HashSet<>(Arrays.asList("org_cfg", "pos_cfg", "dis_cfg")), "hrcc_configitems", "confignumber").size());
        assertEquals("tst_org", ServiceFactory.getService(IConfigItemEntityService.class)
                .queryByBizEntityIds(Collections.singleton(orgObj.getPkValue().toString()))[0].getString("number"));
        assertEquals(group.getPkValue(), ServiceFactory.getService(IConfigGroupEntityService.class).queryByNumber("B").getPkValue());
        assertNull(service.getBosEntityObjectByNumber(""));

        // The subtree for the root lists the child "A.B" before the root "A", and that order is
        // asserted.
        DynamicObjectCollection subtree = service.getChildrenDynamicObject(new Object[]{root.getPkValue()},
                (BasedataEntityType) EntityMetadataCache.getDataEntityType("hrcc_configtree"));
        assertEquals(Arrays.asList("A.B", "A"), subtree.stream().map(d -> d.getString("longnumber")).collect(Collectors.toList()));

        // One row has a key field (number) and a non-key field (name). Only number is collected,
        // which gives {number: [P1]}.
        RowDataBo row = new RowDataBo(1L);
        row.getFieldBoList().add(new FieldBo("number", "P1", EntityPropertyTypeEnum.COMMON_PROP.getByType()));
        row.getFieldBoList().add(new FieldBo("name", "x", EntityPropertyTypeEnum.COMMON_PROP.getByType()));
        Map<String, List<Object>> keyValues = service.getKeyFieldFilterValueMap(Collections.singletonList(row), Collections.singleton("number"));
        assertEquals(Collections.singletonMap("number", Collections.singletonList("P1")), keyValues);
        // An empty collection yields an empty message.
        assertTrue(service.getRelEntityRequireMsgTip(new DynamicObjectCollection()).isEmpty());
    }
}
