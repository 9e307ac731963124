/*
 * Static helpers that read values out of the RowDataBo and FieldBo trees that hold
 * configuration-item data, and that classify entity metadata properties. A field value can arrive
 * as a fastjson JSONArray, as a list of maps, as a list that is already typed, or as a map, so
 * getFieldBoList and getRowDataBoList first bring it into a uniform shape. The field readers then
 * find fields by name and use the type codes from EntityPropertyTypeEnum to choose how to reduce a
 * value to an id, a text or the raw value. getRelF7FieldBoByPropName recurses through entry and
 * sub-entry rows. getPropertyType maps metadata property classes onto those same type codes.
 */
package kd.hdtc.hrcc.business.common.utils.confItem;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @description 配置项转储数据工具类：实体属性判断与 RowDataBo / FieldBo 字段值的读取
 */
public class ConfItemUtils {

    /**
     * Field names looked up inside values: id and number come from a single base-data value, and
     * number and name come from a row's fields for the display identifier.
     */
    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * Inside each row of a multi-select base-data value, the field under this name holds the
     * selected item.
     */
    private static final String F_BASE_DATA_ID = "fbasedataid";

    private ConfItemUtils() {
    }

    /**
     * 实体是否包含全部属性
     *
     * @param mainEntityType 实体元数据
     * @param proNameList    属性标识
     * @return 全部包含返回true
     */
    public static boolean entityContainsAllProName(MainEntityType mainEntityType, List<String> proNameList) {
        // The null check comes before the empty check, so a null entity returns false even when
        // the name list is empty.
        if (mainEntityType == null) {
            return false;
        }
        // An empty or null name list counts as fully contained.
        if (CollectionUtils.isEmpty(proNameList)) {
            return true;
        }
        return proNameList.stream().allMatch(proName -> entityContainsProName(mainEntityType, proName));
    }

    /**
     * 实体是否包含编码属性
     */
    public static boolean entityContainsNumber(MainEntityType mainEntityType) {
        return entityContainsProName(mainEntityType, NUMBER);
    }

    /**
     * 实体（主实体层）是否包含属性
     */
    public static boolean entityContainsProName(MainEntityType mainEntityType, String proName) {
        // Only the keys of the main entity's property collection are checked, so a field that
        // exists only inside an entry is not found; an empty name also gives false.
        return mainEntityType != null && StringUtils.isNotEmpty(proName) && mainEntityType.getProperties().containsKey(proName);
    }

    /**
     * 行数据的展示标识，如 "编码：001，名称：张三"；编码、名称都不取时为空串
     *
     * @param isContainsNumber 是否取编码
     * @param isContainsName   是否取名称
     * @param fieldBoList      行数据字段
     * @return 行数据展示标识
     */
    public static String getEntityDataIde(boolean isContainsNumber, boolean isContainsName, List<FieldBo> fieldBoList) {
        StringBuilder ideSb = new StringBuilder();
        if (isContainsNumber) {
            // The number is read through getFieldValueByPropName, so a base-data number field
            // yields its reference id and a multilingual one yields the current-language text.
            Object numberVal = getFieldValueByPropName(fieldBoList, NUMBER);
            // A missing value prints as an empty string after its label instead of "null".
            ideSb.append(ResManager.loadKDString("编码：", "ConfItemUtils_0", "hdtc-hrcc-business"))
                    .append(numberVal == null ? "" : numberVal);
        }
        if (isContainsName) {
            Object nameVal = getFieldValueByPropName(fieldBoList, NAME);
            // The separator is written only after a number part, so an identifier with only a name
            // has no leading separator.
            if (ideSb.length() > 0) {
                ideSb.append(ResManager.loadKDString("，", "ConfItemUtils_1", "hdtc-hrcc-business"));
            }
            ideSb.append(ResManager.loadKDString("名称：", "ConfItemUtils_2", "hdtc-hrcc-business"))
                    .append(nameVal == null ? "" : nameVal);
        }
        return ideSb.toString();
    }

    /**
     * 基础资料、多语言文本字段值转为 FieldBo 列表；已是 FieldBo 列表时原样返回（修改会作用到原字段值）
     *
     * @param fieldValue 字段值
     * @return 字段bo列表，空值返回空列表
     */
    @SuppressWarnings("unchecked")
    public static List<FieldBo> getFieldBoList(Object fieldValue) {
        // A JSONArray is converted into new FieldBo objects, so changes to the result do not reach
        // the original value.
        if (fieldValue instanceof JSONArray) {
            return ((JSONArray) fieldValue).toJavaList(FieldBo.class);
        }
        if (fieldValue instanceof List) {
            List<Object> valueList = (List<Object>) fieldValue;
            // The list is returned as is only when every element is already a FieldBo; an empty
            // list passes allMatch and is returned as the same instance.
            if (valueList.stream().allMatch(FieldBo.class::isInstance)) {
                return (List<FieldBo>) fieldValue;
            }
            // A mixed list, or a list of maps, is copied through a JSONArray into new FieldBo
            // objects.
            return new JSONArray(valueList).toJavaList(FieldBo.class);
        }
        List<FieldBo> fieldBoList = new ArrayList<>(10);
        // Each map entry becomes one common-type FieldBo, with the key as its name; a multilingual
        // value keyed by language code is read this way by getLocaleValue.
        if (fieldValue instanceof Map) {
            ((Map<Object, Object>) fieldValue).forEach((key, value) ->
                    fieldBoList.add(new FieldBo(String.valueOf(key), value, EntityPropertyTypeEnum.COMMON_PROP.getByType())));
        }
        // Null, scalars and any other types give an empty list.
        return fieldBoList;
    }

    /**
     * 字段的id值：基础资料取引用id，多选基础资料取各行引用id，其余取字段值
     *
     * @param fieldBoList 行数据字段
     * @param proName     字段标识
     * @return id值列表，无该字段或无值时为空列表
     */
    public static List<Object> getFieldIdValueByPropName(List<FieldBo> fieldBoList, String proName) {
        List<Object> idValueList = new ArrayList<>(10);
        FieldBo fieldBo = getFieldBoByPropName(fieldBoList, proName);
        if (fieldBo == null) {
            return idValueList;
        }
        String fieldType = fieldBo.getFieldType();
        // A single base-data field gives one id, taken from relF7IdVal and otherwise from the id
        // inside the value.
        if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
            addIfNotNull(idValueList, getRelF7Id(fieldBo));
        } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
            // For a multi-select field each row holds its item under fbasedataid; rows without
            // that field are skipped, and rows whose id resolves to null add nothing.
            for (RowDataBo mulRowDataBo : getRowDataBoList(fieldBo.getFieldValue())) {
                FieldBo baseDataFieldBo = getFieldBoByPropName(mulRowDataBo.getFieldBoList(), F_BASE_DATA_ID);
                if (baseDataFieldBo != null) {
                    addIfNotNull(idValueList, getRelF7Id(baseDataFieldBo));
                }
            }
        } else {
            // Any other type adds its raw value when the value is not null.
            addIfNotNull(idValueList, fieldBo.getFieldValue());
        }
        return idValueList;
    }

    /**
     * 字段的可比较值：基础资料取引用id，多语言文本取当前语言文本，其余取字段值；
     * 与按同名属性从数据库平铺查询得到的值一致
     *
     * @param fieldBoList 行数据字段
     * @param proName     字段标识
     * @return 字段值，无该字段时为null
     */
    public static Object getFieldValueByPropName(List<FieldBo> fieldBoList, String proName) {
        FieldBo fieldBo = getFieldBoByPropName(fieldBoList, proName);
        if (fieldBo == null) {
            return null;
        }
        String fieldType = fieldBo.getFieldType();
        // A base-data field is compared by its reference id, not by its number or name.
        if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
            return getRelF7Id(fieldBo);
        }
        if (EntityPropertyTypeEnum.MUL_LANG_TEXT_PROP.getByType().equals(fieldType)) {
            // The multilingual value is split into one FieldBo per language and reduced to a
            // single string.
            return getLocaleValue(getFieldBoList(fieldBo.getFieldValue()));
        }
        // All other types, multi-select base data among them, are returned raw.
        return fieldBo.getFieldValue();
    }

    /**
     * 各行（含分录、子分录行）中该基础资料字段的 FieldBo；多选基础资料取各行的 fbasedataid 字段。
     * 只返回有引用id的字段
     *
     * @param rowDataBoList 行数据
     * @param proName       字段标识
     * @return 基础资料字段bo
     */
    public static List<FieldBo> getRelF7FieldBoByPropName(List<RowDataBo> rowDataBoList, String proName) {
        List<FieldBo> relF7FieldBoList = new ArrayList<>(10);
        // A null or empty row list, or an empty name, gives an empty result without any walk.
        if (CollectionUtils.isEmpty(rowDataBoList) || StringUtils.isEmpty(proName)) {
            return relF7FieldBoList;
        }
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldType = fieldBo.getFieldType();
                // Entry and sub-entry fields are searched recursively at any depth, so a match is
                // collected from header rows and from nested rows alike.
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                        || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    relF7FieldBoList.addAll(getRelF7FieldBoByPropName(getRowDataBoList(fieldBo.getFieldValue()), proName));
                } else if (proName.equals(fieldBo.getFieldName())
                        && EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)
                        && !isEmptyId(fieldBo.getRelF7IdVal())) {
                    relF7FieldBoList.add(fieldBo);
                } else if (proName.equals(fieldBo.getFieldName())
                        && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                    // For a multi-select field, the fbasedataid FieldBo of each row is collected
                    // rather than the multi-select field itself.
                    for (RowDataBo mulRowDataBo : getRowDataBoList(fieldBo.getFieldValue())) {
                        FieldBo baseDataFieldBo = getFieldBoByPropName(mulRowDataBo.getFieldBoList(), F_BASE_DATA_ID);
                        if (baseDataFieldBo != null && !isEmptyId(baseDataFieldBo.getRelF7IdVal())) {
                            relF7FieldBoList.add(baseDataFieldBo);
                        }
                    }
                }
            }
        }
        return relF7FieldBoList;
    }

    /**
     * 关联字段的字段类型，字段可为 "分录.字段" 形式
     *
     * @param entityNumber 实体编码
     * @param fieldKey     字段标识
     * @return 字段类型，取值见 EntityPropertyTypeEnum
     */
    public static String getRelFieldKeyType(String entityNumber, String fieldKey) {
        // An empty entity number or field key is treated as a plain field, and no metadata is
        // loaded.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldKey)) {
            return EntityPropertyTypeEnum.COMMON_PROP.getByType();
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        return getPropertyType(MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType, fieldKey));
    }

    /**
     * 属性对应的字段类型
     *
     * @param property 实体属性
     * @return 字段类型，取值见 EntityPropertyTypeEnum
     */
    public static String getPropertyType(IDataEntityProperty property) {
        // The first instanceof test that matches decides the type, so a property that is an
        // instance of more than one of these classes gets the earliest type listed; null and any
        // other property fall through to the common type.
        if (property instanceof SubEntryProp) {
            return EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType();
        }
        if (property instanceof EntryProp) {
            return EntityPropertyTypeEnum.ENTRY_PROP.getByType();
        }
        if (property instanceof MulBasedataProp) {
            return EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType();
        }
        if (property instanceof BasedataProp) {
            return EntityPropertyTypeEnum.BASE_DATA_PROP.getByType();
        }
        if (property instanceof MuliLangTextProp) {
            return EntityPropertyTypeEnum.MUL_LANG_TEXT_PROP.getByType();
        }
        return EntityPropertyTypeEnum.COMMON_PROP.getByType();
    }

    /**
     * 分录、子分录、多选基础资料字段值转为行数据列表；已是 RowDataBo 列表时原样返回（修改会作用到原字段值）
     *
     * @param fieldValue 字段值
     * @return 行数据列表，空值返回空列表
     */
    @SuppressWarnings("unchecked")
    public static List<RowDataBo> getRowDataBoList(Object fieldValue) {
        // A JSONArray is converted into new RowDataBo objects and is not shared with the original
        // value.
        if (fieldValue instanceof JSONArray) {
            return ((JSONArray) fieldValue).toJavaList(RowDataBo.class);
        }
        if (fieldValue instanceof List) {
            List<Object> valueList = (List<Object>) fieldValue;
            // A list of RowDataBo objects, or an empty list, is returned as the same instance.
            if (valueList.stream().allMatch(RowDataBo.class::isInstance)) {
                return (List<RowDataBo>) fieldValue;
            }
            return new JSONArray(valueList).toJavaList(RowDataBo.class);
        }
        // Maps and scalars give an empty list; getFieldBoList, by contrast, unpacks maps.
        return new ArrayList<>(10);
    }

    /**
     * 基础资料字段值中的 id 与 number
     *
     * @param fieldValue 基础资料字段值
     * @return key 为 id、number 的map，无值时对应value为null
     */
    public static Map<String, Object> getSingleF7Map(Object fieldValue) {
        // Both keys are set up front, so callers always find them; for example, a value holding
        // only a number yields a map with id null.
        Map<String, Object> f7Map = new HashMap<>(4);
        f7Map.put(ID, null);
        f7Map.put(NUMBER, null);
        for (FieldBo fieldBo : getFieldBoList(fieldValue)) {
            // Other fields such as name are ignored; if the same name appears twice, the later
            // value wins.
            if (ID.equals(fieldBo.getFieldName()) || NUMBER.equals(fieldBo.getFieldName())) {
                f7Map.put(fieldBo.getFieldName(), fieldBo.getFieldValue());
            }
        }
        return f7Map;
    }

    /**
     * The first FieldBo with the given name is used, and later ones with the same name are never
     * seen.
     */
    private static FieldBo getFieldBoByPropName(List<FieldBo> fieldBoList, String proName) {
        if (CollectionUtils.isEmpty(fieldBoList) || StringUtils.isEmpty(proName)) {
            return null;
        }
        return fieldBoList.stream().filter(fieldBo -> proName.equals(fieldBo.getFieldName())).findFirst().orElse(null);
    }

    private static Object getRelF7Id(FieldBo baseDataFieldBo) {
        Object relF7IdVal = baseDataFieldBo.getRelF7IdVal();
        // relF7IdVal takes precedence; otherwise the id inside the value is used, and that id can
        // be null.
        return relF7IdVal != null ? relF7IdVal : getSingleF7Map(baseDataFieldBo.getFieldValue()).get(ID);
    }

    /**
     * 多语言文本取当前语言的文本，当前语言无值时取第一个有值的语言
     */
    private static String getLocaleValue(List<FieldBo> localeFieldBoList) {
        // Without a request context the language is null, so no entry matches and the first
        // non-empty text is returned.
        String lang = RequestContext.get() == null ? null : RequestContext.get().getLang();
        String firstValue = null;
        for (FieldBo localeFieldBo : localeFieldBoList) {
            Object value = localeFieldBo.getFieldValue();
            // Empty texts are skipped; for example, with current language zh_CN and values {zh_CN:
            // "", en_US: "Tom"}, the result is "Tom".
            if (value == null || StringUtils.isEmpty(value.toString())) {
                continue;
            }
            if (StringUtils.equals(lang, localeFieldBo.getFieldName())) {
                return value.toString();
            }
            if (firstValue == null) {
                firstValue = value.toString();
            }
        }
        // The result is null when every language text is empty or the list is empty.
        return firstValue;
    }

    private static boolean isEmptyId(Object id) {
        // A null id, the empty string and any number whose long value is 0 count as empty; the
        // string "0" does not.
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    /**
     * Null values are skipped, so the id lists never contain null.
     */
    private static void addIfNotNull(List<Object> valueList, Object value) {
        if (value != null) {
            valueList.add(value);
        }
    }
}
