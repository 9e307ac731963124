/*
 * Converts platform entity data objects into nested RowDataBo and FieldBo trees and back again,
 * builds the QFilter that selects existing data a package would replace, and exports a table's
 * rows as insert ksql. dynamicObjectToBo walks each property through propertyToFieldBo and
 * recurses into entry rows; boToDynamicObject reverses this through fieldBoToProperty and
 * toPropertyValue. Base-data references travel as an id/number pair of sub-fields, and on the way
 * back they are written through the "<name>_id" property. getEntityKeyFieldFilter joins
 * primary-key matches with boid matches for history entities, or with key-field matches built by
 * getKeyFieldFilterValue for other entities. entityNumber is the only instance state, and
 * entityContainsProName returns false until it is set.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @description 实体结构bo：实体数据对象与转储行数据（RowDataBo）的互转、按关键字段的数据过滤条件、表数据ksql
 */
public class EntityBo {

    private static final Log LOG = LogFactory.getLog(EntityBo.class);

    protected static final String ID = "id";

    protected static final String NUMBER = "number";

    protected static final String BO_ID = "boid";

    protected static final String DATA_STATUS = "datastatus";

    protected static final String IS_CURRENT_VERSION = "iscurrentversion";

    /**
     * 多选基础资料行的主键字段
     */
    protected static final String PK_ID = "pkid";

    protected static final String F_BASE_DATA_ID = "fbasedataid";

    private static final String REF_ID_SUFFIX = "_id";

    /**
     * 实体编码
     */
    private String entityNumber;

    public EntityBo() {
    }

    public EntityBo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 实体数据对象转为行数据：每个属性一个字段，分录、多选基础资料转为嵌套行数据
     *
     * @param dataDyn 实体（或分录行）数据对象
     * @return 行数据
     */
    protected RowDataBo dynamicObjectToBo(DynamicObject dataDyn) {
        // The row key is the object's primary key value, and fields are added in the property
        // order of the object's own type, so entry rows use the entry type's properties.
        RowDataBo rowDataBo = new RowDataBo(dataDyn.getPkValue());
        for (IDataEntityProperty property : dataDyn.getDataEntityType().getProperties()) {
            rowDataBo.getFieldBoList().add(propertyToFieldBo(dataDyn, property));
        }
        return rowDataBo;
    }

    /**
     * The instanceof tests are checked in order and the first match wins, so ItemClassProp and
     * MulBasedataProp get their own branches before the general BasedataProp branch.
     */
    private FieldBo propertyToFieldBo(DynamicObject dataDyn, IDataEntityProperty property) {
        String proName = property.getName();
        String fieldType = ConfItemUtils.getPropertyType(property);
        // The value starts as null; the base-data branches leave it null when the reference id is
        // empty.
        FieldBo fieldBo = new FieldBo(proName, null, fieldType);
        if (property instanceof EntryProp) {
            DynamicObjectCollection entryDynCol = dataDyn.getDynamicObjectCollection(proName);
            List<RowDataBo> entryRowDataBoList = new ArrayList<>(10);
            // A missing entry collection becomes an empty list rather than null, so readers can
            // always iterate the value.
            if (entryDynCol != null) {
                entryDynCol.forEach(entryDyn -> entryRowDataBoList.add(dynamicObjectToBo(entryDyn)));
            }
            fieldBo.setFieldValue(entryRowDataBoList);
        } else if (property instanceof MulBasedataProp) {
            fieldBo.setFieldValue(getMulBaseDataRowDataBoList(dataDyn.getDynamicObjectCollection(proName)));
        } else if (property instanceof ItemClassProp) {
            // The raw reference id is read from "<name>_id" without loading the referenced object;
            // the number is then queried separately from the entity named by the type property.
            Object refId = dataDyn.get(proName + REF_ID_SUFFIX);
            String itemClassEntityNum = getItemClassEntityNumber(dataDyn, ((ItemClassProp) property).getTypePropName());
            setBaseDataFieldValue(fieldBo, refId, getBaseDataNumber(itemClassEntityNum, refId));
        } else if (property instanceof BasedataProp) {
            DynamicObject refDyn = dataDyn.getDynamicObject(proName);
            Object refId = refDyn == null ? null : refDyn.getPkValue();
            // The number is taken only when the referenced type declares a "number" property;
            // otherwise only the id is carried.
            String refNumber = refDyn != null && refDyn.getDataEntityType().getProperties().containsKey(NUMBER)
                    ? refDyn.getString(NUMBER) : null;
            setBaseDataFieldValue(fieldBo, refId, refNumber);
        } else if (property instanceof MuliLangTextProp) {
            fieldBo.setFieldValue(getLocaleFieldBoList(dataDyn.get(proName)));
        } else if (property instanceof BooleanProp) {
            // Booleans are stored as "1" or "0"; toPropertyValue turns "1" or "true" back into
            // true.
            fieldBo.setFieldValue(dataDyn.getBoolean(proName) ? "1" : "0");
        } else if (property instanceof DateTimeProp) {
            Object dateVal = dataDyn.get(proName);
            // A Date is stored as epoch milliseconds, so new Date(1000) becomes 1000L; any
            // non-Date value, including null, passes through unchanged.
            fieldBo.setFieldValue(dateVal instanceof Date ? ((Date) dateVal).getTime() : dateVal);
        } else {
            fieldBo.setFieldValue(dataDyn.get(proName));
        }
        return fieldBo;
    }

    /**
     * Each selected row becomes a RowDataBo with two fields: pkid, repeating the row key, and
     * fbasedataid, holding id/number sub-fields. A null collection yields an empty list.
     */
    private List<RowDataBo> getMulBaseDataRowDataBoList(DynamicObjectCollection mulBaseDataDynCol) {
        List<RowDataBo> mulRowDataBoList = new ArrayList<>(10);
        if (mulBaseDataDynCol == null) {
            return mulRowDataBoList;
        }
        for (DynamicObject mulBaseDataDyn : mulBaseDataDynCol) {
            RowDataBo mulRowDataBo = new RowDataBo(mulBaseDataDyn.getPkValue());
            // pkid repeats the row key so fieldBoToProperty can still recover it from the fields
            // when the row's own key is null.
            mulRowDataBo.getFieldBoList().add(new FieldBo(PK_ID, mulRowDataBo.getPkId(), EntityPropertyTypeEnum.COMMON_PROP.getByType()));
            DynamicObject refDyn = mulBaseDataDyn.getDynamicObject(F_BASE_DATA_ID);
            Object refId = refDyn == null ? null : refDyn.getPkValue();
            String refNumber = refDyn != null && refDyn.getDataEntityType().getProperties().containsKey(NUMBER)
                    ? refDyn.getString(NUMBER) : null;
            FieldBo baseDataFieldBo = new FieldBo(F_BASE_DATA_ID, null, EntityPropertyTypeEnum.BASE_DATA_PROP.getByType());
            setBaseDataFieldValue(baseDataFieldBo, refId, refNumber);
            mulRowDataBo.getFieldBoList().add(baseDataFieldBo);
            mulRowDataBoList.add(mulRowDataBo);
        }
        return mulRowDataBoList;
    }

    /**
     * 基础资料字段值为 id、number 两个字段，引用id另存于 relF7IdVal；无引用时字段值为null
     */
    private void setBaseDataFieldValue(FieldBo fieldBo, Object refId, String refNumber) {
        // Null, "" or a numeric zero id means no reference: the field value stays null and
        // relF7IdVal stays unset.
        if (isEmptyId(refId)) {
            return;
        }
        List<FieldBo> f7FieldBoList = new ArrayList<>(2);
        f7FieldBoList.add(new FieldBo(ID, refId, EntityPropertyTypeEnum.COMMON_PROP.getByType()));
        f7FieldBoList.add(new FieldBo(NUMBER, refNumber, EntityPropertyTypeEnum.COMMON_PROP.getByType()));
        fieldBo.setFieldValue(f7FieldBoList);
        // relF7IdVal is checked first by fieldBoToProperty, before the id sub-field is parsed out
        // of the value.
        fieldBo.setRelF7IdVal(refId);
    }

    /**
     * 分类F7引用的实体：类型属性为文本时取其值，为基础资料时取其引用id
     */
    protected String getItemClassEntityNumber(DynamicObject dataDyn, String typePropName) {
        // With no type property name there is no entity to look the reference up in, so
        // getBaseDataNumber receives null and skips the query.
        if (StringUtils.isEmpty(typePropName)) {
            return null;
        }
        Object typeVal = dataDyn.get(typePropName);
        if (typeVal instanceof DynamicObject) {
            typeVal = ((DynamicObject) typeVal).getPkValue();
        }
        // A DynamicObject value is reduced to its primary key; a null or blank string form yields
        // null.
        return typeVal == null || StringUtils.isEmpty(typeVal.toString()) ? null : typeVal.toString();
    }

    /**
     * Returns null without querying when either argument is empty, when the entity has no number
     * property, or when no row has this id.
     */
    private String getBaseDataNumber(String refEntityNumber, Object refId) {
        if (StringUtils.isEmpty(refEntityNumber) || isEmptyId(refId)) {
            return null;
        }
        try {
            if (!ConfItemUtils.entityContainsNumber(MetadataUtils.getMainEntityType(refEntityNumber))) {
                return null;
            }
            // Runs one query per call against the referenced entity, fetching id and number for
            // the single matching id.
            DynamicObject refDyn = QueryServiceHelper.queryOne(refEntityNumber, "id,number", new QFilter[]{new QFilter(ID, "=", refId)});
            return refDyn == null ? null : refDyn.getString(NUMBER);
        } catch (KDException exception) {
            // 分类类型属性的值不是可识别的实体编码时，只带引用id
            LOG.warn("getBaseDataNumber,entity not found,refEntityNumber={},refId={}", refEntityNumber, refId);
            return null;
        }
    }

    /**
     * A Map value gives one COMMON_PROP FieldBo per language key. Any other non-null value is
     * wrapped in a LocaleString built from its string form, and that LocaleString's entries are
     * used. Null gives an empty list.
     */
    private List<FieldBo> getLocaleFieldBoList(Object localeVal) {
        List<FieldBo> localeFieldBoList = new ArrayList<>(4);
        if (localeVal instanceof Map) {
            ((Map<?, ?>) localeVal).forEach((lang, text) -> localeFieldBoList.add(
                    new FieldBo(String.valueOf(lang), text, EntityPropertyTypeEnum.COMMON_PROP.getByType())));
        } else if (localeVal != null) {
            LocaleString localeString = new LocaleString(localeVal.toString());
            localeString.forEach((lang, text) -> localeFieldBoList.add(
                    new FieldBo(lang, text, EntityPropertyTypeEnum.COMMON_PROP.getByType())));
        }
        return localeFieldBoList;
    }

    /**
     * 行数据写入空的实体数据对象：按目标对象的属性类型还原字段值（含分录、多选基础资料、基础资料、多语言文本），
     * 数据主键取行数据的主键
     *
     * @param targetDyn 目标数据对象
     * @param rowDataBo 行数据
     */
    public void boToDynamicObject(DynamicObject targetDyn, RowDataBo rowDataBo) {
        // A null target or null row is a no-op, so nested calls with missing rows do nothing.
        if (targetDyn == null || rowDataBo == null) {
            return;
        }
        IDataEntityType dataEntityType = targetDyn.getDataEntityType();
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            // Fields with no matching property on the target type are skipped, so extra fields in
            // a package are ignored.
            IDataEntityProperty property = dataEntityType.getProperties().get(fieldBo.getFieldName());
            if (property == null) {
                continue;
            }
            fieldBoToProperty(targetDyn, property, fieldBo);
        }
        // The key is set after all fields, so the row's own key wins over any field that also
        // wrote the primary-key property.
        if (pkProperty != null && rowDataBo.getPkId() != null) {
            targetDyn.set(pkProperty.getName(), toPropertyValue(pkProperty, rowDataBo.getPkId()));
        }
    }

    private void fieldBoToProperty(DynamicObject targetDyn, IDataEntityProperty property, FieldBo fieldBo) {
        String proName = property.getName();
        Object fieldValue = fieldBo.getFieldValue();
        if (property instanceof EntryProp) {
            DynamicObjectCollection entryDynCol = targetDyn.getDynamicObjectCollection(proName);
            // Existing entry rows are cleared first so the collection ends up with exactly the
            // packaged rows; each addNew row is then filled recursively.
            entryDynCol.clear();
            for (RowDataBo entryRowDataBo : ConfItemUtils.getRowDataBoList(fieldValue)) {
                boToDynamicObject(entryDynCol.addNew(), entryRowDataBo);
            }
        } else if (property instanceof MulBasedataProp) {
            DynamicObjectCollection mulBaseDataDynCol = targetDyn.getDynamicObjectCollection(proName);
            mulBaseDataDynCol.clear();
            for (RowDataBo mulRowDataBo : ConfItemUtils.getRowDataBoList(fieldValue)) {
                DynamicObject mulBaseDataDyn = mulBaseDataDynCol.addNew();
                // The key comes from the row, or else from the pkid field written by
                // getMulBaseDataRowDataBoList.
                Object pkId = mulRowDataBo.getPkId() != null ? mulRowDataBo.getPkId()
                        : ConfItemUtils.getFieldValueByPropName(mulRowDataBo.getFieldBoList(), PK_ID);
                IDataEntityProperty mulPkProperty = mulBaseDataDyn.getDataEntityType().getPrimaryKey();
                if (pkId != null && mulPkProperty != null) {
                    mulBaseDataDyn.set(mulPkProperty.getName(), toPropertyValue(mulPkProperty, pkId));
                }
                List<Object> refIdList = ConfItemUtils.getFieldIdValueByPropName(mulRowDataBo.getFieldBoList(), F_BASE_DATA_ID);
                // Only the first id found under fbasedataid is used, written through
                // "fbasedataid_id"; with no id the reference is set to null.
                mulBaseDataDyn.set(F_BASE_DATA_ID + REF_ID_SUFFIX, refIdList.isEmpty() ? null : toIdValue(refIdList.get(0)));
            }
        } else if (property instanceof BasedataProp) {
            // Only the id is restored, through "<name>_id". relF7IdVal is used first, and the id
            // entry of the single-F7 map of the value is the fallback.
            Object refId = fieldBo.getRelF7IdVal() != null ? fieldBo.getRelF7IdVal()
                    : ConfItemUtils.getSingleF7Map(fieldValue).get(ID);
            targetDyn.set(proName + REF_ID_SUFFIX, toIdValue(refId));
        } else if (property instanceof MuliLangTextProp) {
            targetDyn.set(proName, toLocaleString(fieldValue));
        } else {
            targetDyn.set(proName, toPropertyValue(property, fieldValue));
        }
    }

    /**
     * Accepts the FieldBo list made by getLocaleFieldBoList, a language-to-text map, or any other
     * value passed to setLocaleValue. Null gives an empty LocaleString, and null texts stay null.
     */
    private ILocaleString toLocaleString(Object fieldValue) {
        LocaleString localeString = new LocaleString();
        if (fieldValue instanceof List) {
            for (FieldBo localeFieldBo : ConfItemUtils.getFieldBoList(fieldValue)) {
                Object text = localeFieldBo.getFieldValue();
                localeString.put(localeFieldBo.getFieldName(), text == null ? null : text.toString());
            }
        } else if (fieldValue instanceof Map) {
            ((Map<?, ?>) fieldValue).forEach((lang, text) -> localeString.put(String.valueOf(lang), text == null ? null : text.toString()));
        } else if (fieldValue != null) {
            localeString.setLocaleValue(fieldValue.toString());
        }
        return localeString;
    }

    /**
     * 字段值按属性类型还原：日期由毫秒数还原，数值按属性的数值类型还原
     */
    private Object toPropertyValue(IDataEntityProperty property, Object value) {
        // Null stays null. Date properties accept milliseconds as a Number or as a numeric string,
        // so "1000" becomes new Date(1000); any other string is returned unchanged.
        if (value == null) {
            return null;
        }
        if (property instanceof DateTimeProp) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            if (value instanceof String && StringUtils.isNumeric((String) value)) {
                return new Date(Long.parseLong((String) value));
            }
            return value;
        }
        // Numbers are narrowed or widened to the property's type, so Integer 5 on a LongProp
        // becomes 5L.
        if (property instanceof LongProp && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (property instanceof IntegerProp && value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Going through toString keeps the printed digits, so Double 0.1 becomes BigDecimal "0.1"
        // rather than its binary expansion.
        if (property instanceof DecimalProp && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        // "1" and "true" in any case give true; every other value, such as "0" or "yes", gives
        // false.
        if (property instanceof BooleanProp && !(value instanceof Boolean)) {
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        return value;
    }

    /**
     * Empty ids become null, and numbers are widened to long (Integer 7 becomes 7L); other ids,
     * such as strings, are returned unchanged.
     */
    private Object toIdValue(Object id) {
        if (isEmptyId(id)) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : id;
    }

    /**
     * 要被数据包替换的已有数据的过滤条件：主键相同的数据；非历史实体另加关键字段值相同的数据，
     * 历史实体另加相同业务对象（boid）的数据，不需全部历史时只取生效（datastatus=1）与当前版本的数据
     *
     * @param rowDataBoList 行数据
     * @param keyFieldSet   关键字段
     * @param isHis         是否历史模型实体
     * @param needAllHis    是否需要全部历史版本
     * @return 过滤条件，无行数据时为null
     */
    public QFilter getEntityKeyFieldFilter(List<RowDataBo> rowDataBoList, Set<String> keyFieldSet, boolean isHis, Boolean needAllHis) {
        // Returns null for a null or empty list, so callers must handle a missing filter.
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return null;
        }
        // Null keys are dropped, and the LinkedHashSet removes duplicates while keeping row order.
        Set<Object> pkIdSet = rowDataBoList.stream().map(RowDataBo::getPkId).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
        QFilter entityFilter = new QFilter(ID, "in", pkIdSet);
        if (isHis) {
            // Null and zero boids are dropped; if none remain, only the primary-key condition is
            // returned.
            Set<Long> boIdSet = rowDataBoList.stream().map(RowDataBo::getBoId).filter(boId -> !isEmptyId(boId))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!boIdSet.isEmpty()) {
                QFilter boFilter = new QFilter(BO_ID, "in", boIdSet);
                // The restriction applies unless needAllHis is Boolean.TRUE (null counts as
                // false), and only when the entity has a datastatus property; boid matches are
                // then limited to datastatus "1" or the current version.
                if (!Boolean.TRUE.equals(needAllHis) && entityContainsProName(DATA_STATUS)) {
                    boFilter.and(new QFilter(DATA_STATUS, "=", "1").or(new QFilter(IS_CURRENT_VERSION, "=", Boolean.TRUE)));
                }
                // History entities are matched by primary key or boid only; key fields are not
                // consulted for them.
                entityFilter.or(boFilter);
            }
            return entityFilter;
        }
        QFilter keyFieldFilter = getKeyFieldFilter(rowDataBoList, keyFieldSet);
        if (keyFieldFilter != null) {
            entityFilter.or(keyFieldFilter);
        }
        return entityFilter;
    }

    /**
     * 关键字段值相同的过滤条件：单个关键字段为 in 条件；多个关键字段时逐行按各字段相等且，行间或
     */
    private QFilter getKeyFieldFilter(List<RowDataBo> rowDataBoList, Set<String> keyFieldSet) {
        // Blank names and "id" are removed, since ids are already matched by the primary-key
        // condition. Sorting fixes the order in which multi-field conditions are built. A null set
        // gives no filter.
        List<String> keyFieldList = keyFieldSet == null ? new ArrayList<>(0)
                : keyFieldSet.stream().filter(keyField -> StringUtils.isNotEmpty(keyField) && !ID.equals(keyField)).sorted().collect(Collectors.toList());
        if (keyFieldList.isEmpty()) {
            return null;
        }
        // With one key field, each filter property gets one "in" condition. A base-data key can
        // yield both "field.number" and plain "field" entries when some rows lack a number, and
        // these are OR-ed together.
        if (keyFieldList.size() == 1) {
            Map<String, List<Object>> keyFieldFilterValueMap = getKeyFieldFilterValueMap(rowDataBoList, new LinkedHashSet<>(keyFieldList));
            QFilter keyFieldFilter = null;
            for (Map.Entry<String, List<Object>> keyFieldEntry : keyFieldFilterValueMap.entrySet()) {
                QFilter valueFilter = new QFilter(keyFieldEntry.getKey(), "in", keyFieldEntry.getValue());
                keyFieldFilter = keyFieldFilter == null ? valueFilter : keyFieldFilter.or(valueFilter);
            }
            return keyFieldFilter;
        }
        // With several key fields, each row gives an AND of equalities, for example (code = X and
        // org.number = A), and the rows are OR-ed together.
        QFilter keyFieldFilter = null;
        for (RowDataBo rowDataBo : rowDataBoList) {
            QFilter rowFilter = null;
            for (String keyField : keyFieldList) {
                Map.Entry<String, Object> keyFieldValue = getKeyFieldFilterValue(rowDataBo.getFieldBoList(), keyField);
                // A row missing any key field contributes nothing, so it cannot match on a subset
                // of the fields.
                if (keyFieldValue == null) {
                    rowFilter = null;
                    break;
                }
                QFilter valueFilter = new QFilter(keyFieldValue.getKey(), "=", keyFieldValue.getValue());
                rowFilter = rowFilter == null ? valueFilter : rowFilter.and(valueFilter);
            }
            if (rowFilter != null) {
                keyFieldFilter = keyFieldFilter == null ? rowFilter : keyFieldFilter.or(rowFilter);
            }
        }
        return keyFieldFilter;
    }

    /**
     * 各关键字段在行数据中的值（去重）：基础资料按 "字段.number" 取编码（无编码时按字段取id），
     * 多语言文本取当前语言文本
     *
     * @param entityRowBoList 行数据
     * @param keyFieldSet     关键字段
     * @return key 为过滤属性，value 为过滤值
     */
    public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
        // Values are deduplicated with List.contains and keep first-seen order. Empty rows or an
        // empty key set give an empty map.
        Map<String, List<Object>> keyFieldFilterValueMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(entityRowBoList) || CollectionUtils.isEmpty(keyFieldSet)) {
            return keyFieldFilterValueMap;
        }
        for (RowDataBo rowDataBo : entityRowBoList) {
            for (String keyField : keyFieldSet) {
                Map.Entry<String, Object> keyFieldValue = getKeyFieldFilterValue(rowDataBo.getFieldBoList(), keyField);
                if (keyFieldValue == null) {
                    continue;
                }
                List<Object> valueList = keyFieldFilterValueMap.computeIfAbsent(keyFieldValue.getKey(), key -> new ArrayList<>(10));
                if (!valueList.contains(keyFieldValue.getValue())) {
                    valueList.add(keyFieldValue.getValue());
                }
            }
        }
        return keyFieldFilterValueMap;
    }

    private Map.Entry<String, Object> getKeyFieldFilterValue(List<FieldBo> fieldBoList, String keyField) {
        // The first FieldBo with this name is used; returns null when the row has no such field.
        FieldBo keyFieldBo = fieldBoList.stream().filter(fieldBo -> keyField.equals(fieldBo.getFieldName())).findFirst().orElse(null);
        if (keyFieldBo == null) {
            return null;
        }
        // For base data, a non-blank referenced number is preferred and returned under
        // "field.number", so the match is made on the code instead of the id.
        if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(keyFieldBo.getFieldType())) {
            Object numberVal = ConfItemUtils.getSingleF7Map(keyFieldBo.getFieldValue()).get(NUMBER);
            if (numberVal != null && StringUtils.isNotEmpty(numberVal.toString())) {
                return new AbstractMap.SimpleEntry<>(keyField + "." + NUMBER, numberVal);
            }
        }
        // Otherwise the field's value is used as resolved by ConfItemUtils; a null value gives no
        // entry.
        Object keyValue = ConfItemUtils.getFieldValueByPropName(fieldBoList, keyField);
        return keyValue == null ? null : new AbstractMap.SimpleEntry<>(keyField, keyValue);
    }

    /**
     * 表中满足条件的数据的插入 ksql，每行数据一条以分号结尾的语句，语句间以换行分隔
     *
     * @param tableName 物理表名
     * @param dbRoute   表所在路由
     * @param whereSb   where 条件
     * @return ksql，无数据时为空串
     */
    public String getTableKSql(String tableName, DBRoute dbRoute, StringBuilder whereSb) {
        // A blank table name or null route gives "" without touching the database.
        if (StringUtils.isEmpty(tableName) || dbRoute == null) {
            return "";
        }
        // All columns of the table are listed, and a table with no columns gives "".
        List<String> columnNameList = DB.getColumnNames(dbRoute, tableName);
        if (CollectionUtils.isEmpty(columnNameList)) {
            return "";
        }
        // All listed columns are passed joined by commas, together with the where text or null.
        // The script is read from the "sql" entry of the returned map, and a missing map or entry
        // gives "".
        Map<String, Object> insertSqlMap = new PreInsDataScriptBuilder().genInsertSQLScript(dbRoute, tableName,
                String.join(",", columnNameList), whereSb == null ? null : whereSb.toString(), null, null);
        Object ksql = insertSqlMap == null ? null : insertSqlMap.get("sql");
        return ksql == null ? "" : ksql.toString();
    }

    /**
     * 本实体（主实体层）是否有该属性
     */
    protected boolean entityContainsProName(String proName) {
        // Without an entity number there is no metadata to check, so the method returns false; for
        // history filters this means the datastatus restriction is skipped.
        if (StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        return ConfItemUtils.entityContainsProName(mainEntityType, proName);
    }

    protected static boolean isEmptyId(Object id) {
        // Null, "", and any Number whose long value is 0 count as empty; because longValue
        // truncates, Double 0.5 counts as empty too.
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }
}
