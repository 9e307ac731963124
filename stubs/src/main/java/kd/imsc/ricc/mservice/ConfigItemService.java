/*
 * Stand-in for the RICC configuration centre's configItemService (another application, called as
 * imsc/ricc/configItemService). It stores what it is sent in ricc_configtree and ricc_configitems
 * through the stand-in ORM and answers as RiccReplies describes. Rows keep the ids they are sent
 * with, so saving again updates them. Rules: a number is required and unique per entity; a tree's
 * parent and an item's group must exist (earlier in the same call or stored); an item's page is the
 * bos_entityobject row of that number (rows are added for entities known to the metadata, as the
 * platform lists every deployed entity); rely items are stored as sent. A tree's longnumber
 * (numbers joined by '.'), level and isleaf are derived after each change. Deleting answers
 * notExistRecords for unknown ids and inUse for a tree with children or items, or an item in a
 * pack scheme; the other ids are deleted.
 */
package kd.imsc.ricc.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConfigItemService {

    static final String TREE = "ricc_configtree";
    static final String ITEM = "ricc_configitems";
    static final String PACK_SCHEME = "ricc_packscheme";
    private static final String ENTITY_OBJECT = "bos_entityobject";

    /**
     * 保存配置分组：id、number、name、parent.id、ispreset、enable、orderfield
     */
    public synchronized JSONObject saveConfigTree(List<Map<String, Object>> trees) {
        RiccSaveBatch batch = new RiccSaveBatch(TREE);
        Map<Object, Map<String, String>> failures = batch.failures;
        for (int i = 0; trees != null && i < trees.size(); i++) {
            Map<String, Object> tree = trees.get(i);
            Long id = RiccReplies.toLong(tree.get("id"));
            Object key = id == null || id == 0L ? "#" + (i + 1) : id;
            String number = RiccReplies.text(tree.get("number"));
            Long parentId = RiccReplies.toLong(tree.get("parent.id"));
            if (id == null || id == 0L || number == null || number.isEmpty() || parentId == null) {
                RiccReplies.fail(failures, key, RiccReplies.PARAM_ERROR, "配置分组" + key + "：id、编码或上级不合法。");
                continue;
            }
            if (parentId != 0L && !batch.isStored(parentId)) {
                RiccReplies.fail(failures, key, RiccReplies.REF_NOT_EXIST, "配置分组" + number + "：上级分组" + parentId + "不存在。");
                continue;
            }
            if (batch.failIfNumberTaken(key, number, id, "配置分组编码" + number + "已存在。")) {
                continue;
            }
            DynamicObject row = batch.row(id);
            row.set("id", id);
            row.set("number", number);
            row.set("name", RiccReplies.localeText(tree.get("name")));
            row.set("parent", parentId == 0L ? null : parentId);
            row.set("ispreset", RiccReplies.toBoolean(tree.get("ispreset")));
            row.set("enable", "0".equals(RiccReplies.text(tree.get("enable"))) ? "0" : "1");
            row.set("orderfield", RiccReplies.text(tree.get("orderfield")));
            batch.keep(number, id, row);
        }
        if (batch.save()) {
            deriveTreeFields();
        }
        return RiccReplies.reply(failures);
    }

    /**
     * 删除配置分组
     */
    public synchronized JSONObject delConfigTrees(List<?> ids) {
        Map<Object, Map<String, String>> failures = new LinkedHashMap<>();
        Map<Long, DynamicObject> stored = byId(TREE);
        Set<Long> requested = toIds(ids, failures);
        Set<Long> usedByItems = new HashSet<>();
        for (DynamicObject item : EntityStore.load(ITEM, null, null)) {
            usedByItems.add(refId(item, "group"));
        }
        List<Object> deletable = new ArrayList<>();
        for (Long id : requested) {
            if (!stored.containsKey(id)) {
                RiccReplies.fail(failures, id, RiccReplies.NOT_EXIST_RECORDS, "配置分组" + id + "不存在。");
                continue;
            }
            boolean hasChild = stored.values().stream()
                    .anyMatch(row -> id.equals(refId(row, "parent")) && !requested.contains(row.getLong("id")));
            if (hasChild || usedByItems.contains(id)) {
                RiccReplies.fail(failures, id, RiccReplies.IN_USE, "配置分组" + stored.get(id).getString("number")
                        + (hasChild ? "有下级分组" : "下有配置项") + "，不能删除。");
                continue;
            }
            deletable.add(id);
        }
        if (!deletable.isEmpty()) {
            EntityStore.delete(TREE, deletable.toArray());
            deriveTreeFields();
        }
        return RiccReplies.reply(failures);
    }

    /**
     * 保存配置项：id、name、number、page.number、group.id、configtype、ispreset、enable、
     * supportaddtopacket、canexportall、importtype、microParam、keyfields、relyitementry
     * [{relyitem.id}]、orderfield
     */
    public synchronized JSONObject saveConfigItem(List<Map<String, Object>> items) {
        RiccSaveBatch batch = new RiccSaveBatch(ITEM);
        Map<Object, Map<String, String>> failures = batch.failures;
        Set<Long> groupIds = byId(TREE).keySet();
        for (int i = 0; items != null && i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            Long id = RiccReplies.toLong(item.get("id"));
            Object key = id == null || id == 0L ? "#" + (i + 1) : id;
            String number = RiccReplies.text(item.get("number"));
            Long groupId = RiccReplies.toLong(item.get("group.id"));
            String pageNumber = RiccReplies.text(item.get("page.number"));
            if (id == null || id == 0L || number == null || number.isEmpty() || groupId == null) {
                RiccReplies.fail(failures, key, RiccReplies.PARAM_ERROR, "配置项" + key + "：id、编码或分组不合法。");
                continue;
            }
            if (!groupIds.contains(groupId)) {
                RiccReplies.fail(failures, key, RiccReplies.REF_NOT_EXIST, "配置项" + number + "：分组" + groupId + "不存在。");
                continue;
            }
            Long pageId = entityObjectId(pageNumber);
            if (pageId == null) {
                RiccReplies.fail(failures, key, RiccReplies.REF_NOT_EXIST, "配置项" + number + "：页面" + pageNumber + "不存在。");
                continue;
            }
            if (batch.failIfNumberTaken(key, number, id, "配置项编码" + number + "已存在。")) {
                continue;
            }
            DynamicObject row = batch.row(id);
            row.set("id", id);
            row.set("number", number);
            row.set("name", RiccReplies.localeText(item.get("name")));
            row.set("page", pageId);
            row.set("group", groupId);
            row.set("configtype", RiccReplies.text(item.get("configtype")));
            row.set("ispreset", RiccReplies.toBoolean(item.get("ispreset")));
            row.set("enable", "0".equals(RiccReplies.text(item.get("enable"))) ? "0" : "1");
            row.set("supportaddtopacket", RiccReplies.toBoolean(item.get("supportaddtopacket")));
            row.set("canexportall", RiccReplies.toBoolean(item.get("canexportall")));
            row.set("importtype", RiccReplies.text(item.get("importtype")));
            row.set("keyfields", RiccReplies.text(item.get("keyfields")));
            row.set("orderfield", RiccReplies.text(item.get("orderfield")));
            Object microParam = item.get("microParam");
            row.set("microparam", microParam == null ? "" : microParam instanceof String ? microParam : JSON.toJSONString(microParam));
            DynamicObjectCollection relyRows = row.getDynamicObjectCollection("relyitementry");
            relyRows.clear();
            Object relyItems = item.get("relyitementry");
            if (relyItems instanceof List) {
                for (Object relyItem : (List<?>) relyItems) {
                    Long relyId = relyItem instanceof Map ? RiccReplies.toLong(((Map<?, ?>) relyItem).get("relyitem.id")) : null;
                    if (relyId != null && relyId != 0L) {
                        relyRows.addNew().set("relyitem", relyId);
                    }
                }
            }
            batch.keep(number, id, row);
        }
        batch.save();
        return RiccReplies.reply(failures);
    }

    /**
     * 删除配置项
     */
    public synchronized JSONObject delConfigItems(List<?> ids) {
        Map<Object, Map<String, String>> failures = new LinkedHashMap<>();
        Map<Long, DynamicObject> stored = byId(ITEM);
        Set<Long> packed = new HashSet<>();
        for (DynamicObject scheme : EntityStore.load(PACK_SCHEME, null, null)) {
            for (DynamicObject entry : scheme.getDynamicObjectCollection("packschemeentry")) {
                packed.add(refId(entry, "item"));
            }
        }
        List<Object> deletable = new ArrayList<>();
        for (Long id : toIds(ids, failures)) {
            if (!stored.containsKey(id)) {
                RiccReplies.fail(failures, id, RiccReplies.NOT_EXIST_RECORDS, "配置项" + id + "不存在。");
            } else if (packed.contains(id)) {
                RiccReplies.fail(failures, id, RiccReplies.IN_USE, "配置项" + stored.get(id).getString("number") + "已加入打包方案，不能删除。");
            } else {
                deletable.add(id);
            }
        }
        if (!deletable.isEmpty()) {
            EntityStore.delete(ITEM, deletable.toArray());
        }
        return RiccReplies.reply(failures);
    }

    /**
     * 由上级链推出 longnumber、level、isleaf，只保存有变化的分组
     */
    private static void deriveTreeFields() {
        Map<Long, DynamicObject> rows = byId(TREE);
        Set<Long> parents = new HashSet<>();
        rows.values().forEach(row -> parents.add(refId(row, "parent")));
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : rows.values()) {
            StringBuilder longNumber = new StringBuilder(String.valueOf(row.getString("number")));
            int level = 1;
            Set<Long> seen = new HashSet<>();
            Long parentId = refId(row, "parent");
            while (parentId != 0L && rows.containsKey(parentId) && seen.add(parentId)) {
                DynamicObject parent = rows.get(parentId);
                longNumber.insert(0, parent.getString("number") + ".");
                level++;
                parentId = refId(parent, "parent");
            }
            boolean leaf = !parents.contains(row.getLong("id"));
            if (!longNumber.toString().equals(row.getString("longnumber")) || level != row.getInt("level")
                    || leaf != row.getBoolean("isleaf")) {
                row.set("longnumber", longNumber.toString());
                row.set("level", level);
                row.set("isleaf", leaf);
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            EntityStore.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 页面对应的实体对象 id；实体对象不存在而实体有元数据时补一行
     */
    private static Long entityObjectId(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return null;
        }
        List<DynamicObject> rows = EntityStore.load(ENTITY_OBJECT, new QFilter[]{new QFilter("number", "=", entityNumber)}, null);
        if (!rows.isEmpty()) {
            return rows.get(0).getLong("id");
        }
        if (!EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY_OBJECT);
        row.set("number", entityNumber);
        row.set("name", type.getDisplayName());
        EntityStore.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    static Map<Long, DynamicObject> byId(String entityNumber) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : EntityStore.load(entityNumber, null, null)) {
            rows.put(row.getLong("id"), row);
        }
        return rows;
    }

    static Map<String, Long> numbers(Iterable<DynamicObject> rows) {
        Map<String, Long> numbers = new HashMap<>();
        rows.forEach(row -> numbers.put(row.getString("number"), row.getLong("id")));
        return numbers;
    }

    /**
     * 引用字段的 id（不加载引用对象），无引用时为 0
     */
    static Long refId(DynamicObject row, String property) {
        Long id = RiccReplies.toLong(row.get(property + "_id"));
        return id == null ? 0L : id;
    }

    private static Set<Long> toIds(List<?> ids, Map<Object, Map<String, String>> failures) {
        Set<Long> result = new LinkedHashSet<>();
        for (Object value : ids == null ? new ArrayList<>() : ids) {
            Long id = RiccReplies.toLong(value);
            if (id == null || id == 0L) {
                RiccReplies.fail(failures, String.valueOf(value), RiccReplies.PARAM_ERROR, "id " + value + "不合法。");
            } else {
                result.add(id);
            }
        }
        return result;
    }
}
