/*
 * Stand-in for the host platform's metadata cache. Entity metadata is read from the class-path
 * file metadata/<entity>.json (format in the README): name, kind, app, dbRoute, table, fields and
 * entries. Column and table names default to F<FIELD> and T_<ENTITY> in upper case. Two optional
 * flags: "hisModel": true marks a history-model entity, "ctrl": true an entity under base-data
 * control (control tables <TABLE>USEREG, <TABLE>EXC, <TABLE>_U keyed by FDATAID). "pk" names the
 * key column (default FID); "like": "<entity>" takes that entity's metadata (same tables) under
 * this name, the file's own keys replacing the other's.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return CACHE.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    public static boolean exists(String entityNumber) {
        return CACHE.containsKey(entityNumber)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityNumber + ".json") != null;
    }

    private static MainEntityType read(String entityNumber) {
        JSONObject json = readJson(entityNumber);
        if (json.getString("like") != null) {
            JSONObject own = json;
            json = readJson(own.getString("like"));
            json.putAll(own);
        }
        MainEntityType type = "basedata".equals(json.getString("kind"))
                ? new BasedataEntityType(entityNumber) : new MainEntityType(entityNumber);
        type.setAppId(json.getString("app"));
        type.setDBRouteKey(json.getString("dbRoute"));
        type.setDisplayName(new LocaleString(json.getString("displayName")));
        type.setHisModel(json.getBooleanValue("hisModel"));
        type.setBaseDataCtrl(json.getBooleanValue("ctrl"));
        type.setAlias(json.getString("table") == null ? "T_" + entityNumber.toUpperCase() : json.getString("table"));
        addProperties(type, json, json.getString("pk") == null ? "FID" : json.getString("pk"));
        return type;
    }

    private static JSONObject readJson(String entityNumber) {
        String path = "metadata/" + entityNumber + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new KDBizException("entity metadata not found: " + entityNumber);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("entity metadata unreadable: " + entityNumber);
        }
    }

    private static void addProperties(EntityType type, JSONObject json, String pkColumn) {
        LongProp pk = new LongProp();
        pk.setName("id");
        pk.setAlias(pkColumn);
        type.addProperty(pk);
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            type.addProperty(createField(fields.getJSONObject(i), type.getName()));
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entryJson = entries.getJSONObject(i);
            EntryType entryType = new EntryType(entryJson.getString("name"));
            entryType.setParent(type);
            entryType.setAlias(entryJson.getString("table") == null
                    ? type.getAlias() + "_" + entryType.getName().toUpperCase() : entryJson.getString("table"));
            addProperties(entryType, entryJson, type instanceof EntryType ? "FDETAILID" : "FENTRYID");
            EntryProp entryProp = type instanceof EntryType ? new SubEntryProp() : new EntryProp();
            entryProp.setName(entryType.getName());
            entryProp.setItemType(entryType);
            type.addProperty(entryProp);
        }
    }

    private static DynamicProperty createField(JSONObject field, String entityNumber) {
        String fieldType = field.getString("type") == null ? "text" : field.getString("type");
        DynamicProperty property;
        switch (fieldType) {
            case "localetext": property = new MuliLangTextProp(); break;
            case "long": property = new LongProp(); break;
            case "int": property = new IntegerProp(); break;
            case "decimal": property = new DecimalProp(); break;
            case "boolean": property = new BooleanProp(); break;
            case "date": property = new DateProp(); break;
            case "datetime": property = new DateTimeProp(); break;
            case "combo": property = new ComboProp(); break;
            case "mulcombo": property = new MulComboProp(); break;
            case "picture": property = new PictureProp(); break;
            case "basedata": property = new BasedataProp(); break;
            case "parent": property = new ParentBasedataProp(); break;
            case "itemclass":
                property = new ItemClassProp();
                ((ItemClassProp) property).setTypePropName(field.getString("typeProp"));
                break;
            case "mulbasedata": property = new MulBasedataProp(); break;
            case "attachment": property = new AttachmentProp(); break;
            case "text": property = new TextProp(); break;
            default: throw new KDBizException("unknown field type " + fieldType + " in " + entityNumber);
        }
        String name = field.getString("name");
        property.setName(name);
        property.setDisplayName(new LocaleString(field.getString("displayName") == null ? name : field.getString("displayName")));
        property.setDefaultValue(field.get("default"));
        if (property instanceof ComboProp && field.getJSONObject("items") != null) {
            ((ComboProp) property).setItems(field.getJSONObject("items").toJavaObject(new TypeReference<Map<String, String>>() {
            }));
        }
        if (property instanceof BasedataProp) {
            ((BasedataProp) property).setBaseEntityId(field.getString("ref"));
        }
        if (property instanceof MulBasedataProp) {
            ((MulBasedataProp) property).setBaseEntityId(field.getString("ref"));
            ((MulBasedataProp) property).setTableName(field.getString("table") == null
                    ? "T_" + entityNumber.toUpperCase() + "_" + name.toUpperCase() : field.getString("table"));
            property.setAlias(((MulBasedataProp) property).getTableName());
        } else {
            property.setAlias(field.getString("column") == null ? "F" + name.toUpperCase() : field.getString("column"));
        }
        return property;
    }
}
