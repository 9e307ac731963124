/*
 * Loads rows of an entity related to a source entity and ties each row back to its source.
 * handleRowData reads the related field on each loaded row, matches its value against the
 * parameter's filter-value map to find the source id, builds the structure id from source and own
 * id, and reorders the batch to follow the main rows' indices. getRelItemClassF7Entity separately
 * walks already converted source rows, including nested entries, and groups the values of one
 * item-class field by the entity named in the row's type field.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @description 配置项关联子实体数据bo：按源实体数据的关联字段值读取的关联实体数据
 */
public class RelEntityBo extends EntityDataBo {

    private static final String STRUCT_LONG_ID_DLM = "!";

    /**
     * 所属配置项实体编码
     */
    private String confItemEntityNumber;

    public RelEntityBo() {
    }

    public RelEntityBo(String entityNumber, String parentEntity, Boolean needAllHis) {
        super(entityNumber, parentEntity, needAllHis);
    }

    /**
     * 关联数据的结构长id为 源数据id!自身id；行数据按所挂主实体数据的行序排列（稳定排序，找不到的在后）
     */
    @Override
    protected void handleRowData(TransferDataParamBo transferDataParamBo, DynamicObject[] dataDyns, List<RowDataBo> entityRowDataBoList) {
        Map<Object, Object> filterValVsSourceIdMap = transferDataParamBo.getFilterValVsSourceIdMap();
        // Keys are compared as text so that a Long 100 and a String "100" meet; when two keys
        // print alike, the first one's source id wins.
        Map<String, Object> filterValStrVsSourceIdMap = new HashMap<>(filterValVsSourceIdMap.size());
        filterValVsSourceIdMap.forEach((filterVal, sourceId) -> filterValStrVsSourceIdMap.putIfAbsent(String.valueOf(filterVal), sourceId));
        Map<Object, Integer> mainBoIdVsIdxMap = transferDataParamBo.getMainBoIdVsIdxMap();
        Map<RowDataBo, Integer> rowDataBoVsIdxMap = new HashMap<>(entityRowDataBoList.size());
        // Indexes dataDyns and the row list together, relying on both holding the same rows in the
        // same order.
        for (int i = 0; i < dataDyns.length; i++) {
            RowDataBo rowDataBo = entityRowDataBoList.get(i);
            Object sourceId = getSourceId(dataDyns[i], transferDataParamBo.getFieldKey(), filterValStrVsSourceIdMap);
            // With source 100 and own id 200 the structure id is "100!200"; without a source it
            // becomes "!200".
            rowDataBo.setStructLongId((sourceId == null ? "" : String.valueOf(sourceId)) + STRUCT_LONG_ID_DLM + rowDataBo.getPkId());
            Integer mainIdx = sourceId == null ? null : mainBoIdVsIdxMap.get(sourceId);
            rowDataBoVsIdxMap.put(rowDataBo, mainIdx == null ? Integer.MAX_VALUE : mainIdx);
        }
        // List.sort is stable, so rows with equal indices keep their load order, and rows given
        // Integer.MAX_VALUE for lacking a main-row index end up last.
        entityRowDataBoList.sort((left, right) -> Integer.compare(rowDataBoVsIdxMap.get(left), rowDataBoVsIdxMap.get(right)));
    }

    /**
     * 数据在关联字段（可为 "分录.字段"）上的值对应的源数据id
     */
    private Object getSourceId(DynamicObject dataDyn, String fieldKey, Map<String, Object> filterValStrVsSourceIdMap) {
        // Without a field key or any filter values no source can be found.
        if (StringUtils.isEmpty(fieldKey) || filterValStrVsSourceIdMap.isEmpty()) {
            return null;
        }
        List<Object> fieldValueList = new ArrayList<>(10);
        collectFieldValue(dataDyn, fieldKey, fieldValueList);
        // The first collected value that maps to a source id decides; values from entry rows are
        // tried in row order.
        for (Object fieldValue : fieldValueList) {
            Object sourceId = filterValStrVsSourceIdMap.get(String.valueOf(fieldValue));
            if (sourceId != null) {
                return sourceId;
            }
        }
        return null;
    }

    private void collectFieldValue(Object current, String path, List<Object> fieldValueList) {
        // Collections are entry rows, each followed with the same remaining path.
        if (current instanceof Collection) {
            ((Collection<?>) current).forEach(row -> collectFieldValue(row, path, fieldValueList));
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject currentDyn = (DynamicObject) current;
        int dotIdx = path.indexOf('.');
        // Splits at the first dot: "entry.org" reads entry, then org in every entry row; a leading
        // dot is not treated as a separator.
        if (dotIdx > 0) {
            collectFieldValue(currentDyn.get(path.substring(0, dotIdx)), path.substring(dotIdx + 1), fieldValueList);
            return;
        }
        Object value = currentDyn.get(path);
        // Base-data values are reduced to their primary key and localised text to its locale value
        // so they can be compared as strings with the filter values.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value != null) {
            fieldValueList.add(value);
        }
    }

    /**
     * 源数据中分类F7字段引用的数据，按引用实体分组；分类F7字段可在分录中，其类型属性取同一行
     *
     * @param parentType       源实体元数据
     * @param sourceRowDataBos 源实体数据
     * @param itemClassProName 分类F7字段
     * @return key 为引用实体编码，value 为引用数据的 id、number
     */
    public Map<String, List<Map<String, Object>>> getRelItemClassF7Entity(MainEntityType parentType, List<RowDataBo> sourceRowDataBos, String itemClassProName) {
        Map<String, List<Map<String, Object>>> itemClassEntityVsF7Map = new HashMap<>(16);
        IDataEntityProperty itemClassProperty = MetadataUtils.getItemFromProps(parentType, itemClassProName);
        if (!(itemClassProperty instanceof ItemClassProp) || CollectionUtils.isEmpty(sourceRowDataBos)) {
            return itemClassEntityVsF7Map;
        }
        // The type property named by the item-class field tells which entity each referenced row
        // belongs to.
        collectItemClassF7(sourceRowDataBos, itemClassProName, ((ItemClassProp) itemClassProperty).getTypePropName(), itemClassEntityVsF7Map);
        return itemClassEntityVsF7Map;
    }

    private void collectItemClassF7(List<RowDataBo> rowDataBoList, String itemClassProName, String typePropName,
                                    Map<String, List<Map<String, Object>>> itemClassEntityVsF7Map) {
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldType = fieldBo.getFieldType();
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                        || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    // Entry and sub-entry values hold nested rows, which are searched with the
                    // same field name.
                    collectItemClassF7(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), itemClassProName, typePropName, itemClassEntityVsF7Map);
                } else if (itemClassProName.equals(fieldBo.getFieldName())) {
                    Map<String, Object> f7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    List<Object> typeValueList = ConfItemUtils.getFieldIdValueByPropName(rowDataBo.getFieldBoList(), typePropName);
                    // Rows with an empty reference id or no type value are skipped; only the first
                    // type value is used as the key.
                    if (isEmptyId(f7Map.get(ID)) || typeValueList.isEmpty() || StringUtils.isEmpty(String.valueOf(typeValueList.get(0)))) {
                        continue;
                    }
                    // Rows of the same type are collected in encounter order, e.g. two rows whose
                    // type is X add both their F7 maps under key X.
                    itemClassEntityVsF7Map.computeIfAbsent(String.valueOf(typeValueList.get(0)), key -> new ArrayList<>(10)).add(f7Map);
                }
            }
        }
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }
}
