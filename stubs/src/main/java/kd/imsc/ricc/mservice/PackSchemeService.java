/*
 * Stand-in for the RICC configuration centre's packSchemeService (another application, called as
 * imsc/ricc/packSchemeService). It stores the pack schemes it is sent in ricc_packscheme (entry
 * packschemeentry) through the stand-in ORM and answers as RiccReplies describes. A scheme keeps
 * the id it is sent with (saving again replaces it and its entries); its number is required and
 * unique, and every entry's item must be a stored ricc_configitems row, or the scheme is rejected.
 */
package kd.imsc.ricc.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PackSchemeService {

    /**
     * 保存打包方案：id、name、number、enable、ispreset、remarks、packschemeentry [{entryid,
     * parententryid、itemid、dataselection、exportfilters}]
     */
    public synchronized JSONObject savePackScheme(List<Map<String, Object>> schemes) {
        RiccSaveBatch batch = new RiccSaveBatch(ConfigItemService.PACK_SCHEME);
        Map<Object, Map<String, String>> failures = batch.failures;
        Set<Long> itemIds = ConfigItemService.byId(ConfigItemService.ITEM).keySet();
        for (int i = 0; schemes != null && i < schemes.size(); i++) {
            Map<String, Object> scheme = schemes.get(i);
            Long id = RiccReplies.toLong(scheme.get("id"));
            Object key = id == null || id == 0L ? "#" + (i + 1) : id;
            String number = RiccReplies.text(scheme.get("number"));
            if (id == null || id == 0L || number == null || number.isEmpty()) {
                RiccReplies.fail(failures, key, RiccReplies.PARAM_ERROR, "打包方案" + key + "：id或编码不合法。");
                continue;
            }
            if (batch.failIfNumberTaken(key, number, id, "打包方案编码" + number + "已存在。")) {
                continue;
            }
            Object entries = scheme.get("packschemeentry");
            List<Map<?, ?>> entryMaps = new ArrayList<>();
            String missingItems = "";
            if (entries instanceof List) {
                for (Object entry : (List<?>) entries) {
                    if (!(entry instanceof Map)) {
                        continue;
                    }
                    Long itemId = RiccReplies.toLong(((Map<?, ?>) entry).get("itemid"));
                    if (itemId == null || !itemIds.contains(itemId)) {
                        missingItems += (missingItems.isEmpty() ? "" : ",") + ((Map<?, ?>) entry).get("itemid");
                    }
                    entryMaps.add((Map<?, ?>) entry);
                }
            }
            if (!missingItems.isEmpty()) {
                RiccReplies.fail(failures, key, RiccReplies.REF_NOT_EXIST, "打包方案" + number + "：配置项" + missingItems + "不存在。");
                continue;
            }
            DynamicObject row = batch.row(id);
            row.set("id", id);
            row.set("number", number);
            row.set("name", RiccReplies.localeText(scheme.get("name")));
            row.set("enable", "0".equals(RiccReplies.text(scheme.get("enable"))) ? "0" : "1");
            row.set("ispreset", RiccReplies.toBoolean(scheme.get("ispreset")));
            row.set("remarks", RiccReplies.text(scheme.get("remarks")));
            DynamicObjectCollection entryRows = row.getDynamicObjectCollection("packschemeentry");
            entryRows.clear();
            for (Map<?, ?> entry : entryMaps) {
                DynamicObject entryRow = entryRows.addNew();
                Long entryId = RiccReplies.toLong(entry.get("entryid"));
                entryRow.set("id", entryId == null ? 0L : entryId);
                Long parentEntryId = RiccReplies.toLong(entry.get("parententryid"));
                entryRow.set("parententryid", parentEntryId == null ? 0L : parentEntryId);
                entryRow.set("item", RiccReplies.toLong(entry.get("itemid")));
                entryRow.set("dataselection", RiccReplies.text(entry.get("dataselection")));
                entryRow.set("exportfilters", RiccReplies.text(entry.get("exportfilters")));
            }
            batch.keep(number, id, row);
        }
        batch.save();
        return RiccReplies.reply(failures);
    }
}
