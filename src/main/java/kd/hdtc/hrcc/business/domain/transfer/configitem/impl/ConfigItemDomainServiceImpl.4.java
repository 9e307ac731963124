/*
 * Looks up configuration-item records and their related data and builds lists, maps and message
 * text about them. getAllConfItemIdList maps each configuration-item entity to the ids of the
 * enabled configuration items for the base entities its F7 fields reference. It checks
 * hrcc_configitems first and falls back to ricc_configitems for numbers not found there.
 * getHrConfItemItselfData gathers the ids of a configuration item's own tree, item and relation
 * rows, wrapped in HrConfItemDataBo objects. The relation-tree helpers turn
 * DynamicObjectCollection nodes into result maps, display strings, layer depths and required-field
 * messages. The service field and the private helpers hold no per-call state beyond the lists they
 * create.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * Shared by every call; getBosEntityObjectByNumber uses it for its lookup by number.
     */
    private final IBosEntityObjectEntityService bosEntityObjectEntityService =
            ServiceFactory.createInstance(IBosEntityObjectEntityService.class);
    private final List<String> allConfItemEntityNumList = new ArrayList<>(10);

    @Override
    public List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet, String entityNumber, String filterProperty) {
        // Both filters are passed together, so only rows matching the "in" set that also pass the
        // shared ENABLE_FILTER are returned.
        DynamicObject[] dynArr = CommonEntityServiceFactory.getEntityService(entityNumber).query(
                selectFields, new QFilter[]{new QFilter(filterProperty, "in", filterValSet), ENABLE_FILTER});
        return Arrays.stream(dynArr).collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet, String entityNumber, String filterProperty) {
        // Unlike the method above, no enable filter is added, so disabled rows come back too.
        return new CommonServiceImpl(entityNumber).queryOriginalList(
                selectFields, new QFilter(filterProperty, "in", filterValSet).toArray());
    }

    @Override
    public Map<String, Set<Long>> getAllConfItemIdList(Set<String> confItemEntityNumberSet) {
        // Every input entity gets a key even when nothing is found for it, so callers can read an
        // empty set instead of null.
        Map<String, Set<Long>> retMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(confItemEntityNumberSet)) {
            return retMap;
        }
        Map<String, Set<String>> relBaseToConfItemEntitySetMap = new HashMap<>(16);
        Set<String> allBaseEntityNumberSet = new HashSet<>(16);
        // Builds a reverse index from each referenced base entity to the configuration-item
        // entities that reference it. Example: if A and B both reference X, the entry becomes X ->
        // {A, B}.
        for (String confItemEntity : confItemEntityNumberSet) {
            Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(confItemEntity);
            for (String relBaseEntity : entityAllRefF7ProMap.values()) {
                relBaseToConfItemEntitySetMap.putIfAbsent(relBaseEntity, new HashSet<>(16));

                Set<String> confItemEntitySet = relBaseToConfItemEntitySetMap.get(relBaseEntity);
                confItemEntitySet.add(confItemEntity);
            }
            allBaseEntityNumberSet.addAll(entityAllRefF7ProMap.values());
            // Creating the key here ensures retMap.get in the loops below never returns null for
            // an entity named in relBaseToConfItemEntitySetMap.
            retMap.putIfAbsent(confItemEntity, new HashSet<>(16));
        }
        List<DynamicObject> hrConfItemDynList = getEnableConfItemInfoByEntityNumbers("id,number", allBaseEntityNumberSet,
                "hrcc_configitems", "number");
        // Starts as every referenced base entity; numbers found in hrcc_configitems are removed,
        // and what remains is looked up in ricc_configitems.
        Set<String> sysEntityNumSet = new HashSet<>(allBaseEntityNumberSet);
        if (!ObjectUtils.isEmpty(hrConfItemDynList)) {
            for (DynamicObject hrConfItemDyn : hrConfItemDynList) {

                String hrConfItemEntityNum = hrConfItemDyn.getString("number");
                // 在配置项中找到该实体，从sysEntityNumSet中删除该数据
                sysEntityNumSet.remove(hrConfItemEntityNum);

                Set<String> confItemRelBaseNumberSet = relBaseToConfItemEntitySetMap.get(hrConfItemEntityNum);
                if (ObjectUtils.isEmpty(confItemRelBaseNumberSet)) {
                    continue;
                }
                // One configuration-item row id is shared by every entity that references the same
                // base entity.
                for (String confItemEntity : confItemRelBaseNumberSet) {
                    Set<Long> confItemIdSet = retMap.get(confItemEntity);
                    confItemIdSet.add(hrConfItemDyn.getLong("id"));
                }
            }
        } else if (!ObjectUtils.isEmpty(hrConfItemDynList) && hrConfItemDynList.size() == confItemEntityNumberSet.size()) {
            return retMap;
        }

        // The fallback table is matched on page.number rather than number, and the same reverse
        // index routes its ids. Example: A references X and Y; X is in hrcc_configitems with id 1
        // and Y only in ricc_configitems with id 2, so the result is A -> {1, 2}.
        List<DynamicObject> sysConfItemDynList = getEnableConfItemInfoByEntityNumbers("id,page.number", sysEntityNumSet,
                "ricc_configitems", "page.number");
        if (ObjectUtils.isEmpty(sysConfItemDynList)) {
            return retMap;
        }
        for (DynamicObject sysConfItemDyn : sysConfItemDynList) {
            String sysConfItemEntityNum = sysConfItemDyn.getString("page.number");
            Set<String> sysConfItemEntityNumberSet = relBaseToConfItemEntitySetMap.get(sysConfItemEntityNum);
            if (ObjectUtils.isEmpty(sysConfItemEntityNumberSet)) {
                continue;
            }
            for (String confItemEntity : sysConfItemEntityNumberSet) {
                Set<Long> confItemIdSet = retMap.get(confItemEntity);
                confItemIdSet.add(sysConfItemDyn.getLong("id"));
            }
        }
        return retMap;
    }

    /**
     * Reads the entity number already stored on the bo, so setEntityNumber must have been called
     * first. Fills the history flag, control flag, the given field value list, cp and the main
     * entity type.
     */
    private void initParamTransferDataBo(TransferDataParamBo transferDataParamBo, String cp, List<Object> fieldValueList) {
        List<Object> newFieldValueList = new ArrayList<>(10);

        transferDataParamBo.setHisMod(MetadataUtils.hisEntity(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setControlMod(MetadataUtils.checkBaseDataCtrl(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setFieldValueList(ObjectUtils.isEmpty(newFieldValueList) ? fieldValueList : newFieldValueList);
        transferDataParamBo.setCp(cp);

        transferDataParamBo.setDataEntityType(MetadataUtils.getMainEntityType(transferDataParamBo.getEntityNumber()));
    }

    /**
     * computeIfAbsent keeps any values already in the map, so calling this again on a filled map
     * changes nothing. A null parentEntity is not stored by computeIfAbsent, which is why the
     * putIfAbsent below fills that key with "".
     */
    private void initEntityRetDataMap(TransferDataParamBo transferDataParamBo, Map<String, Object> entityRetDataMap) {
        MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
        entityRetDataMap.computeIfAbsent("entitynumber", key -> transferDataParamBo.getEntityNumber());
        entityRetDataMap.computeIfAbsent("appId", key -> dataEntityType.getAppId());
        entityRetDataMap.computeIfAbsent("dbRouteKey", key -> dataEntityType.getDBRouteKey());
        entityRetDataMap.computeIfAbsent("isHisMod", key -> transferDataParamBo.isHisMod());
        entityRetDataMap.computeIfAbsent("isControlMod", key -> transferDataParamBo.isControlMod());
        entityRetDataMap.computeIfAbsent("parentEntity", key -> transferDataParamBo.getParentEntity());
        entityRetDataMap.computeIfAbsent("data", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("hisModRelData", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("controlModData", key -> new HashMap<>(16));
        entityRetDataMap.putIfAbsent("parentEntity", "");
    }

    @Override
    public DynamicObject getBosEntityObjectByNumber(String entityNubmer) {
        if (HRStringUtils.isEmpty(entityNubmer)) {
            return null;
        }
        return bosEntityObjectEntityService.queryOneByNumber(entityNubmer);
    }

    @Override
    public ILocaleString getWriteBackRelEntity(List<Map<String, Object>> resultTreeList) {
        StringBuilder sb = new StringBuilder();
        resultTreeList.forEach(entry -> {
            DynamicObject sourceEntity = (DynamicObject) entry.get("sourceentity");
            DynamicObject targetEntity = (DynamicObject) entry.get("targetentity");
            if (targetEntity == null) {
                return;
            }
            // sourceentity, sourcerelfield and targetrelfield must be present for any node that
            // has a target, or the dereferences here throw.
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue())
                    .append(".")
                    .append(handleShowName(sourceEntity, entry.get("sourcerelfield").toString()))
                    .append(entry.get("logicalrel"))
                    .append(targetEntity.getLocaleString("name").getLocaleValue())
                    .append(".")
                    .append(handleShowName(targetEntity, entry.get("targetrelfield").toString()))
                    .append("\n");
        });
        return new LocaleString(sb.toString());
    }

    /**
     * A plain field name returns that property's name, or "" when the entity has no such property.
     */
    private String handleShowName(DynamicObject entity, String relFieldName) {
        DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entity.getString("number"))
                .getProperties();
        if (!relFieldName.contains(".")) {
            IDataEntityProperty property = properties.get(relFieldName);
            if (property == null) {
                return "";
            }
            return property.getName();
        }
        // A dotted path is read as entry.field or entry.subentry.field. The first segment must be
        // an EntryProp, or the cast below throws. Example: "e1.f" gives e1's name.f's name, and
        // "e1.e2.f" walks one more entry level.
        List<String> fieldNameList = Splitter.on(".").splitToList(relFieldName);
        IDataEntityProperty pro = properties.get(fieldNameList.get(0));

        // 如果有关联字段是分录字段，拼接关系显示名称
        StringBuilder sb = new StringBuilder(pro.getName());
        DataEntityPropertyCollection entryProperties = ((EntryProp) pro).getDynamicCollectionItemPropertyType()
                .getProperties();
        IDataEntityProperty firstPro = entryProperties.get(fieldNameList.get(1));
        if (firstPro instanceof EntryProp) {
            entryProperties = ((EntryProp) firstPro).getDynamicCollectionItemPropertyType().getProperties();
            IDataEntityProperty sencondPro = entryProperties.get(fieldNameList.get(2));
            return sb.append(".").append(firstPro.getName()).append(".").append(sencondPro.getName()).toString();
        } else {
            return sb.append(".").append(firstPro.getName()).toString();
        }
    }

    @Override
    public List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection treeList) {
        List<Map<String,Object>> resultTreeList = Lists.newArrayListWithExpectedSize(treeList.size());
        treeList.forEach(node -> {
            Map<String,Object> resultTreeMap = Maps.newTreeMap();
            resultTreeMap.put("id", node.getLong("id"));
            resultTreeMap.put("seq", node.getInt("seq"));
            resultTreeMap.put("pid", node.getLong("pid"));
            resultTreeMap.put("isGroupNode", node.getBoolean("isGroupNode"));
            resultTreeMap.put("sourceentity", node.getDynamicObject("sourceentity"));
            resultTreeMap.put("sourcerelfield", node.getString("sourcerelfield"));
            resultTreeMap.put("targetentity", node.getDynamicObject("targetentity"));
            resultTreeMap.put("targetrelfield", node.getString("targetrelfield"));
            resultTreeMap.put("logicalrel", node.getString("logicalrel"));
            resultTreeList.add(resultTreeMap);
        });
        return resultTreeList;
    }

    @Override
    public int getCurrentLayer(Long pid, DynamicObjectCollection treeEntry, int layer ) {
        // 递归调用
        if (pid != 0) {
            layer++;
            DynamicObject parentNode = treeEntry.stream().filter(node -> pid.compareTo(node.getLong("id")) == 0).findFirst().get();
            return getCurrentLayer(parentNode.getLong("pid"),treeEntry,layer);
        }
        return layer;
    }

    @Override
    public String getRelEntityRequireMsgTip(DynamicObjectCollection treeEntry) {
        List<String> msgList = Lists.newArrayList();
        treeEntry.forEach(node ->{
            StringBuilder sb = new StringBuilder();
            DynamicObject sourceEntity = node.getDynamicObject("sourceentity");
            String  sourceRelField = node.getString("sourcerelfield");
            DynamicObject targetEntity = node.getDynamicObject("targetentity");
            String  targetRelField = node.getString("targetrelfield");

            sb.append(BizModeMsgEnum.ENTITY_NAME_TIP.get());
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue());
            sb.append(BizModeMsgEnum.CORRESPOND_TIP.get());
            // 获取每条数据为空的字段
            List<String> fieldNameList = Lists.newArrayList();
            if (HRStringUtils.isEmpty(sourceRelField)) {
                fieldNameList.add(BizModeMsgEnum.ENTITY_FIELD_TIP.get());
            }
            if (targetEntity == null) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_NAME_TIP.get());
            }
            if (HRStringUtils.isEmpty(targetRelField)) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_FIELD_TIP.get());
            }
            if (CollectionUtils.isEmpty(fieldNameList)) {
                // Returning inside forEach only skips this node; the prefix already built in sb is
                // discarded.
                return;
            }
            String msg = fieldNameList.stream().collect(Collectors.joining("、", ConfigItemConstants.DOUBLE_QUOTATION_MARKS,
                    ConfigItemConstants.DOUBLE_QUOTATION_MARKS));
            sb.append(msg).append(BizModeMsgEnum.IS_EMPTY_TIP.get());
            msgList.add(sb.toString());
        });
        return String.join("", msgList);
    }

    /**
     * Matches relField against the names of base data properties at the top level and one entry
     * level down. Properties nested in deeper entries are not searched.
     */
    private boolean isF7Field(IDataEntityType dataEntityType, String relField) {
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof BasedataProp && relField.equals(property.getName())) {
                return true;
            }
            if (property instanceof EntryProp) {
                DataEntityPropertyCollection entryItemTypeCol = ((EntryProp) property).getItemType().getProperties();
                for (IDataEntityProperty iDataEntityProperty : entryItemTypeCol) {
                    if (iDataEntityProperty instanceof BasedataProp && relField.equals(iDataEntityProperty.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    @Override
    public List<HrConfItemDataBo> getHrConfItemItselfData(List<String> allConfItemEntityNumList) {
        List<HrConfItemDataBo> hrConfItemDataBoList = new ArrayList<>(10);
        // An empty or null input returns null, while no matching enabled rows returns an empty
        // list. Callers must handle both.
        if (ObjectUtils.isEmpty(allConfItemEntityNumList)) {
            return null;
        }
        // 配置项分组id
        CommonServiceImpl confItemTreeService = new CommonServiceImpl("hrcc_configitems");
        QFilter confItemEnableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] confItemDynArr = confItemTreeService.query("id, group,number,issyspreset",
                new QFilter[]{
                        new QFilter("number", "in", allConfItemEntityNumList),
                        confItemEnableFilter});
        if (ObjectUtils.isEmpty(confItemDynArr)) {
            return hrConfItemDataBoList;
        }

        // 配置项/配置项关系实体的id
        List<Long> relIdList = new ArrayList<>(10);
        Set<Long> confItemIdSet = new HashSet<>(16);
        Set<String> longNumberSet = new HashSet<>(16);
        // Numbers that have at least one system-preset row. For such a number only the preset rows
        // pass the loop below; numbers with no preset row keep all their rows.
        Set<String> sysPreSet = Arrays.stream(confItemDynArr)
                .filter(dyn -> dyn.getBoolean("issyspreset"))
                .map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
        for (DynamicObject confItemDyn : confItemDynArr) {
            String entityNumber = confItemDyn.getString("number");
            if (!sysPreSet.contains(entityNumber) ||
                    confItemDyn.getBoolean("issyspreset")) {
                confItemIdSet.add(confItemDyn.getLong("id"));
                // Every segment of the group long number is collected, so all ancestor groups are
                // fetched too. Example: "a.b.c" adds a, b and c as tree numbers to look up.
                String[] longNumberArr = confItemDyn.getString("group.longnumber").split("\\.");
                longNumberSet.addAll(Arrays.stream(longNumberArr).collect(Collectors.toSet()));
            }
        }
        CommonServiceImpl confItemRelService = new CommonServiceImpl("hrcc_relentityconf");
        List<DynamicObject> relConfItemList = confItemRelService.queryOriginalList("id,configitem.id",
                new QFilter[]{
                        new QFilter("configitem", "in", confItemIdSet)});
        if (!ObjectUtils.isEmpty(relConfItemList)) {
            relIdList = relConfItemList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        CommonServiceImpl confTreeService = new CommonServiceImpl("hrcc_configtree");
        DynamicObject[] confTreeDynArr = confTreeService.query("id, number",
                new QFilter[]{new QFilter("number", "in", longNumberSet),
                        ENABLE_FILTER});
        List<Long> confTreeIdList = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(confTreeDynArr)) {

            confTreeIdList = Arrays.stream(confTreeDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        // 将配置项本身的数据封装为轻量级的HrConfItemDataBo
        HrConfItemDataBo confTreeBo = new HrConfItemDataBo();
        HrConfItemDataBo confItemBo = new HrConfItemDataBo();
        HrConfItemDataBo relEntityBo = new HrConfItemDataBo();
        // The tree and item bos are always added, even with empty id lists; the relation bo is
        // added only when relation rows exist.
        confTreeBo.setEntityNumber("hrcc_configtree").setIdList(confTreeIdList);
        confItemBo.setEntityNumber("hrcc_configitems").setIdList(new ArrayList<>(confItemIdSet));
        hrConfItemDataBoList.add(confTreeBo);
        hrConfItemDataBoList.add(confItemBo);
        if (!ObjectUtils.isEmpty(relIdList)) {
            relEntityBo.setEntityNumber("hrcc_relentityconf").setIdList(relIdList);
            hrConfItemDataBoList.add(relEntityBo);
        }
        return hrConfItemDataBoList;
    }

    @Override
    public Map<String, Object> handleConfItemImportData(String exportUrl) {
        LOG.info("handleConfItemImportData,start,exportUrl={}", exportUrl);
        long startTime = System.currentTimeMillis();
        Map<String, Object> retMap = new HashMap<>(16);
        // The map is prepared before the URL is read, so even a null import result returns the
        // prepared map.
        initBeforeHandleConfItemData(retMap);
        MainEntityBo confItemEntityBo = getConfItemImportDataByUrl(exportUrl);
        if (confItemEntityBo == null) {
            return retMap;
        }
        LOG.info("handleImportData,start,entityNumber={}", confItemEntityBo.getEntityNumber());
        // retMap is replaced by whatever handleImportData returns, and that map is what the caller
        // receives.
        retMap = handleImportData(retMap, confItemEntityBo);
        // The logged cost is measured from the start of this method, so it includes reading the
        // data from the URL.
        LOG.info("handleImportData,end,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(),
                System.currentTimeMillis() - startTime);

        return retMap;
    }

}
