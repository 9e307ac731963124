/*
 * Working replacement of the base library's metadata helper, on the platform's metadata cache.
 */
package kd.hdtc.hrdbs.common.util.platform;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;

public class MetadataUtils {

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * 实体（含各级分录）的 F7 字段到所引用基础资料实体编码的映射：基础资料、上级与多选基础资料字段；
     * 不含附件字段和引用实体随值而定的分类 F7 字段。同名字段以先出现者为准。
     */
    public static Map<String, String> getEntityRefF7ProMap(String entityNumber) {
        Map<String, String> refMap = new LinkedHashMap<>();
        collectRefF7(getMainEntityType(entityNumber), refMap);
        return refMap;
    }

    private static void collectRefF7(IDataEntityType type, Map<String, String> refMap) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collectRefF7(((EntryProp) property).getItemType(), refMap);
            } else if (property instanceof IBasedataField && !(property instanceof AttachmentProp)
                    && !(property instanceof ItemClassProp)) {
                String baseEntityId = ((IBasedataField) property).getBaseEntityId();
                if (baseEntityId != null && !baseEntityId.isEmpty()) {
                    refMap.putIfAbsent(property.getName(), baseEntityId);
                }
            }
        }
    }

    /**
     * 字段是否为分类 F7（引用实体由另一字段的值决定）
     */
    public static boolean isF7ItemClass(String entityNumber, String propertyName) {
        return getItemFromProps(getMainEntityType(entityNumber), propertyName) instanceof ItemClassProp;
    }

    /**
     * 是否历史模型实体（元数据 "hisModel": true）
     */
    public static boolean hisEntity(String entityNumber) {
        return getMainEntityType(entityNumber).isHisModel();
    }

    /**
     * 是否启用基础资料管控策略（元数据 "ctrl": true）
     */
    public static boolean checkBaseDataCtrl(String entityNumber) {
        return getMainEntityType(entityNumber).isBaseDataCtrl();
    }

    /**
     * 属性（本层或各级分录）的显示名称；无显示名称时为属性名，找不到属性时为空串
     */
    public static String getProDisplayName(MainEntityType type, String propertyName) {
        IDataEntityProperty property = getItemFromProps(type, propertyName);
        if (property == null) {
            return "";
        }
        String displayName = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
        return displayName == null || displayName.isEmpty() ? property.getName() : displayName;
    }

    /**
     * 按名字找属性：先找本层，再依次找各级分录；找不到为 null
     */
    public static IDataEntityProperty getItemFromProps(IDataEntityType type, String propertyName) {
        if (type == null || propertyName == null) {
            return null;
        }
        IDataEntityProperty property = type.getProperties().get(propertyName);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty candidate : type.getProperties()) {
            if (candidate instanceof EntryProp) {
                property = getItemFromProps(((EntryProp) candidate).getItemType(), propertyName);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * 按字段编码找属性；编码可为 "分录.字段" 形式的路径，否则同 getItemFromProps
     */
    public static IDataEntityProperty getFieldEntityPropertyByFieldNum(IDataEntityType type, String fieldNumber) {
        if (fieldNumber == null || !fieldNumber.contains(".")) {
            return getItemFromProps(type, fieldNumber);
        }
        IDataEntityType current = type;
        String[] parts = fieldNumber.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            IDataEntityProperty entry = current == null ? null : current.getProperties().get(parts[i]);
            if (!(entry instanceof EntryProp)) {
                return null;
            }
            current = ((EntryProp) entry).getItemType();
        }
        return current.getProperties().get(parts[parts.length - 1]);
    }
}
