/*
 * Maintains configuration items and the tree of related-entity rows attached to each one, and
 * collects a configuration item's data for transfer. New order values are derived from the highest
 * existing orderfield in a group: a dotted string whose last segment is incremented and
 * zero-padded. Saving an item rebuilds its relation rows from the tree entry, deriving each row's
 * parent and a '!'-joined longnumber path from pid links, then replaces the stored rows.
 * getConfItemData starts from one item and recurses into qualifying F7-referenced entities,
 * appending to a caller-supplied list, with a depth cap of 50. Instance fields are shared by every
 * call on the same instance.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);

    private final IConfigItemRelEntityService relEntityConfService = ServiceFactory.getService(IConfigItemRelEntityService.class);

    private final IBosEntityObjectEntityService bosEntityObjectEntityService = ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    /**
     * Only read in getConfItemData, where a hit is logged as a possible loop; it does not stop the
     * recursion.
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * Gains one entity number on every getConfItemData call, including nested ones, and is logged
     * when the depth limit is exceeded to show the chain of visited items.
     */
    private final List<String> allConfItemEntityNumList = new ArrayList<>(10);

    @Override
    public int queryMaxConfigItemOrderField(DynamicObject dynamicObject) {
        DynamicObject groupDyn = dynamicObject.getDynamicObject("group");
        QFilter groupIdFilter = new QFilter("group", "=", Long.parseLong(groupDyn.getString("masterid")));
        // Sorting descending on orderfield puts the highest value first, so only element 0 is
        // inspected.
        DynamicObject[] configItemArray = configItemEntityService.query("id,name,number,confignumber,group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield", new QFilter[]{groupIdFilter}, "orderfield desc");
        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                // The dot is escaped because split takes a regular expression.
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    // Integer.parseInt throws NumberFormatException if the last segment is not
                    // numeric.
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return maxOrderNum;
                }
            }
        }
        return 1;
    }

    /**
     * Left-pads to three digits: 5 becomes "005" and 12 becomes "012".
     */
    private String getNewOrderNum(int maxOrderNum) {
        return maxOrderNum >= 10 ? "0" + maxOrderNum : "00" + maxOrderNum;
    }

    @Override
    public String queryNewConfigItemOrderField(DynamicObject dynamicObject) {
        DynamicObject groupDyn = dynamicObject.getDynamicObject("group");
        if (groupDyn == null) {
            return null;
        }
        QFilter groupIdFilter = new QFilter("group", "=",
                Long.parseLong(groupDyn.getString("masterid")));
        DynamicObject[] configItemArray = configItemEntityService.query("id,name,number,confignumber,group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield", new QFilter[]{groupIdFilter}, "orderfield desc");
        // Looks up the stored item by number to tell an edit of an existing item from a new one.
        QFilter numberFilter = new QFilter("number", "=", dynamicObject.getString("number"));
        DynamicObject configItem = configItemEntityService.queryOne("id,name,number,confignumber,group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield", new QFilter[]{numberFilter});
        if (configItem != null) {
            DynamicObject group = (DynamicObject) configItem.get("group");
            // Same group means same id. The group query above filters by masterid instead.
            if (group.getLong("id") == groupDyn.getLong("id")) {
                return configItem.getString("orderfield");
            }
        }

        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum);
                }
            }
        }

        return groupDyn.getString("orderfield") + "." + getNewOrderNum(1);
    }

    @Override
    public void saveConfigItem(DynamicObject dataEntity, boolean isUpdate) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection relEntityDys = dataEntity.getDynamicObjectCollection("treeentryentity");
        // Indexes the entry rows by id so parents can be resolved. Collectors.toMap throws
        // IllegalStateException if two rows share an id.
        Map<Long, DynamicObject> relEntityConfMap = relEntityDys.stream().collect(Collectors.toMap(rel -> rel.getLong("id"), rel -> rel));
        List<DynamicObject> relEntitySaveList = Lists.newArrayListWithCapacity(relEntityDys.size());
        relEntityDys.stream().forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            Long id = rel.getLong("id");
            relEntity.set("id", id);

            Long pid = rel.getLong("pid");
            if (pid == 0L) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                // The parent must be a row of the same tree entry. A pid missing from the map
                // makes the next line throw NullPointerException.
                DynamicObject parent = relEntityConfMap.get(pid);
                relEntity.set("parent", parent.getLong("id"));
                relEntity.set("longnumber", structLongNumber(relEntityConfMap, parent) + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = rel.getDynamicObject("targetentity");
            // Key fields are checked against the target entity and may be replaced by ",number,"
            // or ",id,", as getRelEntityKeyFields decides.
            String keyFields = getRelEntityKeyFields(relEntityDyn == null ? null : relEntityDyn.getString("number"),
                    dataEntity.getString("keyfields"));
            relEntity.set("keyfields", keyFields);
            relEntity.set("sourceentity", rel.getDynamicObject("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.getString("sourcerelfield"));
            relEntity.set("relcomparator", rel.getString("logicalrel"));
            relEntity.set("relentity", relEntityDyn);
            relEntity.set("relfieldnumber", rel.getString("targetrelfield"));
            relEntity.set("configitem", dataEntity);
            relEntity.set("configitemnumber", dataEntity.getString("number"));
            relEntity.set("creator", currUserId);
            // The row's position in the entry becomes its order. indexOf scans the collection, so
            // the first matching row decides.
            relEntity.set("order",relEntityDys.indexOf(rel));
            relEntitySaveList.add(relEntity);
        });
        // The tree entry on the passed item is emptied only after all rows have been converted
        // into relEntitySaveList.
        dataEntity.getDynamicObjectCollection("treeentryentity").clear();
        // All stored relation rows of this item are deleted before saving, so rows removed from
        // the tree do not survive. This is a full replace, not a merge.
        relEntityConfService.deleteByFilter(new QFilter("configitem", "=",
                dataEntity.getLong("id")).toArray());
        relEntityConfService.save(relEntitySaveList.toArray(new DynamicObject[0]));
    }

    @Override
    public void saveConfigItemNotOp(DynamicObject[] dataEntityArr) {
        delDbExistData(dataEntityArr);
        CommonServiceImpl commonService = new CommonServiceImpl("hrcc_configitems");
        List<DynamicObject> dynList = new ArrayList<>(10);
        for (DynamicObject dyn : dataEntityArr) {
            DynamicObject toConfItemDyn = commonService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn,toConfItemDyn);
            // The id is set after the copy so each saved row keeps the source item's id.
            toConfItemDyn.set("id", dyn.getLong("id"));
            dynList.add(toConfItemDyn);
        }
        configItemEntityService.save(dynList.toArray(new DynamicObject[0]));
    }

    /**
     * 删除表单并且删除与之关联的数据
     *
     * @param confItemPkIdList 表单主键id集合
     */
    @Override
    public void delConfItemAndRelCof(List<Long> confItemPkIdList) {
        if (CollectionUtils.isEmpty(confItemPkIdList)) {
            return;
        }
        List<DynamicObject> confItemDynList = configItemEntityService.queryOriginalList("id",
                new QFilter[]{new QFilter("id", "in", confItemPkIdList)});
        if (CollectionUtils.isEmpty(confItemDynList)) {
            return;
        }
        List<Long> confItemExistPkIdList = confItemDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        relEntityConfService.deleteByFilter(new QFilter("configitem", "in", confItemExistPkIdList).toArray());
        configItemEntityService.deleteByFilter(new QFilter("id", "in", confItemExistPkIdList).toArray());
    }

    /**
     * Deletes stored items whose confignumber matches any given item, so the following save does
     * not duplicate them. A null array or no matches does nothing.
     */
    private void delDbExistData(DynamicObject[] dataEntityArr) {
        if (dataEntityArr == null) {
            return;
        }
        List<String> numberList = Arrays.stream(dataEntityArr).map(dyn -> dyn.getString("confignumber")).collect(Collectors.toList());
        DynamicObject[] dbDataDycArr = configItemEntityService.query("id,confignumber", new QFilter("confignumber", "in", numberList).toArray());
        if (ObjectUtils.isEmpty(dbDataDycArr)) {
            return;
        }
        // The merge function keeps the first value if an id repeats, so toMap does not throw on
        // duplicates.
        Map<Long, String> dbDataDycMap = Arrays.stream(dbDataDycArr).collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getString("confignumber"), (k1, k2) -> k1));
        configItemEntityService.deleteByFilter(new QFilter("confignumber", "in", dbDataDycMap.values()).toArray());
    }


    /**
     * Walks up the pid chain recursively and returns the root-first path of ids joined by "!". The
     * chain must end at a row with pid 0, and every pid on it must be a key of the map.
     */
    private String structLongNumber(Map<Long, DynamicObject> relEntityConfMap, DynamicObject parent) {
        long parentId = parent.getLong("id");
        long pid = parent.getLong("pid");
        if (pid == 0L) {
            return ID.toStringId(parentId);
        }
        return structLongNumber(relEntityConfMap, relEntityConfMap.get(pid)) + "!" + ID.toStringId(parentId);
    }

    /**
     * Builds relation rows from plain maps and stores each one in relEntityConfMap under its id. A
     * child reads its parent's longnumber from the map, so a parent must be in the map before its
     * children, either already present or earlier in relEntityList.
     */
    private void structRelEntitySaveEntityMap(Map<Long, DynamicObject> relEntityConfMap, DynamicObject dyn, DynamicObject newDyn,
                                              List<Map<String, Object>> relEntityList) {
        long currUserId = RequestContext.get().getCurrUserId();
        relEntityList.forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            // The id and pid values must be Long. A pid that is null or not a Long fails here or
            // at the equals check.
            Long id = (Long) rel.get("id");
            relEntity.set("id", id);

            Long pid = (Long) rel.get("pid");
            if (pid.equals(0L)) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                relEntity.set("parent", relEntityConfMap.get(pid));
                relEntity.set("longnumber",
                        relEntityConfMap.get(pid).getString("longnumber") + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = (DynamicObject)rel.get("targetentity");
            String keyFields = getRelEntityKeyFields(relEntityDyn != null ? relEntityDyn.getString("number") : null,
                    dyn.getString("keyfields"));
            relEntity.set("keyfields", keyFields);
            relEntity.set("sourceentity", rel.get("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.get("sourcerelfield"));
            relEntity.set("relcomparator", rel.get("logicalrel"));
            relEntity.set("relentity", rel.get("targetentity"));
            relEntity.set("relfieldnumber", rel.get("targetrelfield"));
            relEntity.set("configitem", newDyn);
            relEntity.set("configitemnumber", newDyn.getString("number"));
            relEntity.set("creator", currUserId);
            relEntity.set("order",relEntityList.indexOf(rel));
            relEntityConfMap.put(relEntity.getLong("id"), relEntity);
        });
    }

    /**
     * Returns keyFields unchanged when no entity is given or the entity has every listed field.
     * Otherwise it falls back to ",number," when more than one key field was listed and the entity
     * has a number property, else to ",id,". For example, ",code,name," on an entity lacking code
     * but having number gives ",number,".
     */
    private String getRelEntityKeyFields(String entityNumber, String keyFields) {
        if (StringUtils.isEmpty(entityNumber)) {
            return keyFields;
        }
        MainEntityType relEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // Splitting a comma-wrapped value such as ",code,name," yields empty strings at the ends,
        // which are filtered out.
        List<String> keyFieldList = Arrays.stream(keyFields.split(",")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        if (!ConfItemUtils.entityContainsAllProName(relEntityType, keyFieldList)) {
            if (keyFieldList.size() > 1 && ConfItemUtils.entityContainsNumber(relEntityType)) {
                keyFields = ",number,";
            } else {
                keyFields = ",id,";
            }
        }
        return keyFields;
    }

    @Override
    public DynamicObjectCollection handleRelConfigItem(String entityNumber, DynamicObject dyc, int fieldType) {
        DynamicObjectCollection relConfigItemList;
        if (fieldType == 0) {
            // Requires entryentity to have at least one row; get(0) throws otherwise.
            relConfigItemList = dyc.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("relconfigitem");
        } else {
            relConfigItemList = dyc.getDynamicObjectCollection("relconfigitem");
        }
        Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(entityNumber);
        MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
        Map<String, DynamicObject> entryMap = bosEntityObjectEntityService.queryOneByNumberList(new ArrayList<>(entityAllRefF7ProMap.values()));
        if (CollectionUtils.isEmpty(entryMap)) {
            return null;
        }
        entryMap.values().forEach(val -> {
            DynamicObject item = relConfigItemList.addNew();
            item.set("fbasedataid", val);
            dys.add(item);
        });
        return dys;
    }



    @Override
    public List<MainEntityBo> getConfItemData(TransferDataParamBo transferDataParamBo, List<MainEntityBo> mainEntityBoList, int currentDepth) {
        // 递归次数太多，则终止递归
        if (currentDepth > 50) {
            // Depth 51 or more aborts with an error that carries the item number, the limit 50 and
            // the reached depth.
            String confItemEntityNum = transferDataParamBo.getConfItemEntityNum();
            LOG.info("getConfItemData,curConfItemNumber={},currentDepth={},allConfItemEntityNumList={}", confItemEntityNum, currentDepth, allConfItemEntityNumList);
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(),
                    MessageFormat.format(TransferValidCueEnum.RECURSION_DEPTH_EXCEEDED_LIMIT.getValidCue(),
                            confItemEntityNum, 50, currentDepth)));
        }
        String confItemNumber = transferDataParamBo.getConfItemEntityNum();
        // 记录表单实体编码。用于寻找循环调用根因
        allConfItemEntityNumList.add(confItemNumber);
        // 获取当前配置项表单
        DynamicObject curConfItemDyn = getCurConfItemDyn(confItemNumber);
        // An unknown item returns a new empty list, not mainEntityBoList, so earlier results are
        // not in this return value.
        if (curConfItemDyn == null) {
            return new ArrayList<>(10);
        }
        // 表单配置项参数初始化
        initConfItemTransferDataParamBo(transferDataParamBo, confItemNumber, curConfItemDyn);
        // 获取配置项表单关联当前配置项表单的子实体
        DynamicObject[] subEntityRelationArr = getConfItemSubEntityRelation(transferDataParamBo.getConfItemEntityNum());
        // 获取主实体表 和 子实体表 查询结果
        MainEntityBo mainEntityBo = getMainAndSubEntityData(transferDataParamBo, confItemNumber, curConfItemDyn, subEntityRelationArr);
        // Without main data nothing is added and no references are followed.
        if (mainEntityBo == null) {
            return mainEntityBoList;
        }
        mainEntityBoList.add(mainEntityBo);
        // 处理关联的配置项f7基础资料数据，按给定字段的值过滤
        Map<String, List<Object>> hrRelF7ProFilterMap = getRelF7ProFilterMap(mainEntityBo, mainEntityBo.getHrConfItemEntityNumList());
        Set<String> relBaseEntityBlackSet = getEntityBlackList();
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        List<String> hrConfItemEntityNumList = mainEntityBo.getHrConfItemEntityNumList();
        LOG.info("getConfItemData,relF7ProVsF7EntityNumMap={},HrConfItemEntityNumList={},SysConfItemEntityNumList={}",
                relF7ProVsF7EntityNumMap, mainEntityBo.getHrConfItemEntityNumList(), mainEntityBo.getSysConfItemEntityNumList());
        for (Map.Entry<String, String> f7Entry : relF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseDataEntityNum = relF7ProVsF7EntityNumMap.get(f7ProName);
            List<Object> fieldValueList = hrRelF7ProFilterMap.get(f7ProName);
            // Recursion happens only when the referenced entity is not blacklisted and has
            // collected values. It must also be an HR configuration entity, not the current entity
            // itself, not an F7 item-class field of the current entity, and not one of its related
            // sub-entities.
            if (!relBaseEntityBlackSet.contains(baseDataEntityNum)
                    && !CollectionUtils.isEmpty(fieldValueList)
                    && hrConfItemEntityNumList.contains(baseDataEntityNum)
                    // 实体本身和自身的同名字段
                    && !baseDataEntityNum.equals(confItemNumber)
                    && !MetadataUtils.isF7ItemClass(confItemNumber, f7ProName)
                    // 关联子实体跳过
                    && !getCurConfItemRelEntity(subEntityRelationArr).contains(baseDataEntityNum)) {
                // Revisiting an entity is only logged. The depth cap at the top is what finally
                // stops a cycle.
                if (confItemEntityNumSet.contains(baseDataEntityNum)) {
                    LOG.info("getConfItemData infinite loop,confItemNumber={},baseDataEntityNum={},confItemEntityNumSet={}", confItemNumber, baseDataEntityNum, confItemEntityNumSet);
                }
                LOG.info("handleConfItemRelBaseData,baseDataEntityNum={},fieldValues={}", baseDataEntityNum, fieldValueList);
                // The child call targets the referenced entity and is restricted by an "in"
                // condition over the values found in this item's F7 field.
                TransferDataParamBo relTransferDataParamBo = new TransferDataParamBo(baseDataEntityNum,
                        baseDataEntityNum, "id", confItemNumber);
                initParamTransferDataBo(relTransferDataParamBo, "in", fieldValueList);
                // 继续按照这个逻辑生成对应的基础资料的配置项描述
                getConfItemData(relTransferDataParamBo, mainEntityBoList, currentDepth + 1);
            }
        }
        // Runs after all HR references have been followed, using the same blacklist.
        handleSysConfItemData(transferDataParamBo, mainEntityBo, relBaseEntityBlackSet);
        return mainEntityBoList;
    }

    /**
     * Returns the numbers of the relentity entities of the given relations, or an empty set when
     * there are none. Each relation must have a relentity.
     */
    private Set<String> getCurConfItemRelEntity(DynamicObject[] subEntityRelationArr) {
        if (ObjectUtils.isEmpty(subEntityRelationArr)) {
            return new HashSet<>();
        }
        return Arrays.stream(subEntityRelationArr).map(dyn -> dyn.getDynamicObject("relentity").getString("number"))
                .collect(Collectors.toSet());
    }


    /**
     * Serialises the enabled post-service microservices of the item into a JSON array on
     * mainEntityBo. Disabled entries are skipped. The value is left unset when no entries exist or
     * none are enabled.
     */
    private void setConfItemPostMicroservice(MainEntityBo mainEntityBo, DynamicObject curConfItemDyn) {
        if (mainEntityBo == null || curConfItemDyn == null) {
            return;
        }
        DynamicObjectCollection microserviceCol = curConfItemDyn.getDynamicObjectCollection("postservice");
        if (microserviceCol == null) {
            return;
        }
        List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = new ArrayList<>(16);
        for (DynamicObject microserviceDyn : microserviceCol) {
            DynamicObject mulMicroserviceDyn = microserviceDyn.getDynamicObject("fbasedataid");
            if (!mulMicroserviceDyn.getBoolean("enable")) {
                continue;
            }
            ConfItemMicroserviceInfo confItemMicroserviceInfo = new ConfItemMicroserviceInfo(mulMicroserviceDyn);
            confItemMicroserviceInfoList.add(confItemMicroserviceInfo);
        }
        if (CollectionUtils.isNotEmpty(confItemMicroserviceInfoList)) {
            mainEntityBo.setConfItemMicroserviceParams(JSONArray.toJSONString(confItemMicroserviceInfoList));
        }
    }

    /**
     * 表单配置参数初始化
     *
     * @param transferDataParamBo 表单元数据数据传输包装视图
     * @param confItemNumber      配置项实体编码
     * @param curConfItemDyn      当前配置项视图
     */
    private void initConfItemTransferDataParamBo(TransferDataParamBo transferDataParamBo, String confItemNumber, DynamicObject curConfItemDyn) {
        // Loads the blacklist, the entity's metadata type and the needallhis flag into the
        // parameter object, and sets its entity number to confItemNumber.
        transferDataParamBo.setBaseEntityBlackList(getEntityBlackList());
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(confItemNumber);
        transferDataParamBo.setDataEntityType(dataEntityType);
        transferDataParamBo.setNeedAllHis(curConfItemDyn.getBoolean("needallhis"));
        transferDataParamBo.setConfItemEntityNum(confItemNumber);
    }
}
