/*
 * Turns a dotted field path whose first segment is an entity number into a dotted display-name
 * path. The second segment is a property of that entity; when it is a basedata field, the third
 * segment is resolved on the referenced entity. When it is an entry, the remaining segments are
 * walked through entry, sub-entry and basedata levels by buildEntryAndSubEntryFullName. Every
 * level appends a name and a dot, and the final dot is trimmed; any unresolved entity or parent
 * property yields "".
 */
package kd.hdtc.hrcc.business.common.utils.fileimport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.SubEntryProp;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件相关字段工具类
 */
public class FileImportFieldUtils {


    /**
     * 获取全字段名称
     *
     * @param mainEntityType 主实体类型
     * @param fullFieldName  全字段名称
     * @return 全字段名称国际化名称
     */
    public static String getFullFieldName(MainEntityType mainEntityType, String fullFieldName) {
        // An empty path gives "". A path with one segment appends nothing and also returns "".
        if (StringUtils.isEmpty(fullFieldName)) {
            return "";
        }
        StringBuilder fullFieldDisplayNameSb = new StringBuilder();
        // 1.分割字段
        String[] fullFieldArr = fullFieldName.split("\\.");
        // With exactly two segments the field is looked up on the entity the first segment names,
        // which is the entity type passed in unless the path names another one.
        if (fullFieldArr.length == 2) {
            String fieldNum = fullFieldArr[1];
            MainEntityType fieldEntityType = StringUtils.equals(mainEntityType.getName(), fullFieldArr[0]) ? mainEntityType : MetadataUtils.getMainEntityType(fullFieldArr[0]);
            return fieldEntityType == null ? "" : fieldEntityType.getDisplayName() + "." + MetadataUtils.getProDisplayName(fieldEntityType, fieldNum);
        }
        // 2.分段数代表实体的嵌套层级
        String parentField = "";
        if (fullFieldArr.length > 2) {
            parentField = fullFieldArr[1];
            // If the path names a different entity, its type is loaded and used for all later
            // lookups.
            if (!StringUtils.equals(mainEntityType.getName(), fullFieldArr[0])) {
                // 字段所属实体与主实体不同时，重新获取实体类型
                mainEntityType = MetadataUtils.getMainEntityType(fullFieldArr[0]);
                if (mainEntityType == null) {
                    return "";
                }
            }
            fullFieldDisplayNameSb.append(mainEntityType.getDisplayName()).append(".");
            IDataEntityProperty parentPropertyType = MetadataUtils.getItemFromProps(mainEntityType, parentField);
            if(parentPropertyType == null) {
                return "";
            }
            String parentFieldNumber = parentPropertyType.getName();
            fullFieldDisplayNameSb.append(MetadataUtils.getProDisplayName(mainEntityType, parentFieldNumber)).append(".");
            if (parentPropertyType instanceof IBasedataField) {
                IBasedataField iBasedataField = (IBasedataField) parentPropertyType;
                String baseEntityId = iBasedataField.getBaseEntityId();
                // For a basedata parent only the third segment is resolved, on the referenced
                // entity type. Any further segments are ignored.
                String f7RelProDisplayName = MetadataUtils.getProDisplayName(MetadataUtils.getMainEntityType(baseEntityId), fullFieldArr[2]);
                fullFieldDisplayNameSb.append(f7RelProDisplayName).append(".");
            } else if (parentPropertyType instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) parentPropertyType;
                // getList reverses the segments after the parent, and the walker reads from the
                // end, so they are processed in path order.
                buildEntryAndSubEntryFullName(mainEntityType, entryProp.getItemType(), getList(fullFieldArr), fullFieldDisplayNameSb);
            }
        }
        String fullFieldDisplayName = fullFieldDisplayNameSb.toString();
        int idx = fullFieldDisplayName.lastIndexOf(".");
        if (idx < 0) {
            return fullFieldDisplayName;
        }
        // The trailing dot left by the last append is removed, so "Entity.Entry.Field." becomes
        // "Entity.Entry.Field".
        return fullFieldDisplayName.substring(0,idx);
    }

    /**
     * Returns segments from index 2 onward in reverse. For [e, entry, f7, name] this is [name,
     * f7].
     */
    private static List<String> getList(String[] fullFieldArr) {
        if(ObjectUtils.isEmpty(fullFieldArr)) {
            return new ArrayList<>();
        }
        List<String> list = Lists.newArrayListWithCapacity(fullFieldArr.length);
        for (int i = fullFieldArr.length - 1; i >= 2; i--) {
            list.add(fullFieldArr[i]);
        }
        return list;
    }

    private static void buildEntryAndSubEntryFullName(MainEntityType mainEntityType,IDataEntityType entryPropItemType,
                                                     List<String> fieldNumList,
                                                     StringBuilder fullFieldNameSb) {
        // parentFieldType and parentFieldNumber carry state across iterations. After a basedata
        // field, the next segment is resolved on that field's base entity, and then the state is
        // cleared.
        IDataEntityProperty itemFromProp;
        String parentFieldNumber = "";
        String parentFieldType = "";

        // Each handled segment is removed from the shared list. A sub-entry recursion consumes the
        // rest of the list, and the size check then ends this loop.
        for (int i = fieldNumList.size() - 1; i >= 0 && fieldNumList.size() > 0; i--) {
            String fieldNumber = fieldNumList.get(i);
            itemFromProp = MetadataUtils.getItemFromProps(entryPropItemType, fieldNumber);
            if (itemFromProp instanceof IBasedataField && !StringUtils.equals("IBasedataField", parentFieldType)) {
                IBasedataField iBasedataField = (IBasedataField) itemFromProp;
                String baseEntityId = iBasedataField.getBaseEntityId();
                // The basedata field's display name is looked up on the main entity type, not on
                // the entry's item type.
                String f7RelProDisplayName = MetadataUtils.getProDisplayName(mainEntityType, fieldNumber);
                fullFieldNameSb.append(f7RelProDisplayName).append(".");
                parentFieldType = "IBasedataField";
                parentFieldNumber = baseEntityId;
                fieldNumList.remove(fieldNumber);
            } else if (StringUtils.equals("IBasedataField", parentFieldType) && StringUtils.isNotEmpty(parentFieldNumber)) {
                MainEntityType f7EntityType = MetadataUtils.getMainEntityType(parentFieldNumber);
                fullFieldNameSb.append(MetadataUtils.getProDisplayName(f7EntityType, fieldNumber)).append(".");
                parentFieldNumber = "";
                parentFieldType = "";
                fieldNumList.remove(fieldNumber);
            } else if (itemFromProp instanceof SubEntryProp) {
                SubEntryProp subEntryProp = (SubEntryProp) itemFromProp;
                IDataEntityType subEntryPropItemType = subEntryProp.getItemType();
                fullFieldNameSb.append(MetadataUtils.getProDisplayName(mainEntityType, fieldNumber)).append(".");
                fieldNumList.remove(fieldNumber);
                // The recursion continues with the sub-entry's item type and the same shrinking
                // list and builder.
                buildEntryAndSubEntryFullName(mainEntityType, subEntryPropItemType, fieldNumList, fullFieldNameSb);
            } else {
                // Plain fields take their display name from the main entity type and reset the
                // basedata state.
                fullFieldNameSb.append(MetadataUtils.getProDisplayName(mainEntityType, fieldNumber)).append(".");
                parentFieldNumber = null;
                parentFieldType = "";
                fieldNumList.remove(fieldNumber);
            }
        }
    }

}
