package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBean;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 配置项领域服务
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * 配置项实体配置数据
     */
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);

    /**
     * 配置项关联实体配置数据
     */
    private final IConfigItemRelEntityService relEntityConfService = ServiceFactory.getService(IConfigItemRelEntityService.class);

    /**
     * 配置项实体编码
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * 构建历史需要全量版本的关联实体的错误提示信息
     *
     * @param allValidFailRowDataPkIdSet   所有校验失败的行数据id列表
     * @param hisNeedAllVerDataErrCueMsgSb 所有校验失败的提示信息
     * @param relRelEntityBo               关联实体对象
     * @param rowDataUpParamBo             更新参数Bo对象
     */
    private void buildRelEntityHisErrMsg(Set<Object> allValidFailRowDataPkIdSet, StringBuilder hisNeedAllVerDataErrCueMsgSb,
                                         RelEntityBo relRelEntityBo,
                                         RowDataUpParamBo rowDataUpParamBo) {
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        relRelEntityBo.setHisEventBoList(rowDataUpParamBo.getEntityHisEventBoList());
        relRelEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());
        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    /**
     * 同步关联实体数据
     *
     * @param allValidFailRowDataPkIdSet 所有校验失败行数据
     * @param relEntityBoList            关联实体对象
     */
    private void syncRelEntityData(Set<Object> allValidFailRowDataPkIdSet, List<RelEntityBo> relEntityBoList) {
        for (RelEntityBo relEntityBo : relEntityBoList) {
            String relEntityNumber = relEntityBo.getEntityNumber();
            ConfigItemSyncEntityDataBean configItemSyncEntityDataBean = new ConfigItemSyncEntityDataBean(
                    relEntityBo.getConfItemEntityNumber(), relEntityNumber, relEntityBo.getRowDataBoList(),
                    relEntityBo.getHisEventBoList(), relEntityBo.getCtrlRelTableBoList(),
                    allValidFailRowDataPkIdSet
            );
            configItemSyncEntityDataBean.setNeedAllHis(relEntityBo.getNeedAllHis());
            syncEntityAllData(configItemSyncEntityDataBean);
        }
    }

    /**
     * 获取配置项实体和关联实体编码与键字段对象
     *
     * @param relEntityBoList 关联实体对象
     * @return 实体编码与键字段映射
     */
    private Map<String, String> getConfItemAndRelEntityKeyFieldsMap(List<RelEntityBo> relEntityBoList) {
        Map<String, String> entityKeyFieldsMap = new HashMap(16);
        if (CollectionUtils.isEmpty(confItemEntityNumSet)) {
            return entityKeyFieldsMap;
        }
        Set<String> relEntityNumberSet = new HashSet<>(16);
        Set<String> relParentEntityNumberSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(relEntityBoList)) {
            for (RelEntityBo relEntityBo : relEntityBoList) {
                relEntityNumberSet.add(relEntityBo.getEntityNumber());
                relParentEntityNumberSet.add(relEntityBo.getParentEntity());
            }
        }
        List<DynamicObject> confItemDynList = configItemEntityService.queryOriginalList("id,number,keyfields",
                new QFilter[]{new QFilter("number", "in", confItemEntityNumSet), ENABLE_FILTER});
        if (CollectionUtils.isNotEmpty(confItemDynList)) {
            entityKeyFieldsMap.putAll(confItemDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
        }
        if (CollectionUtils.isNotEmpty(relParentEntityNumberSet)) {
            QFilter relEntityFilter = new QFilter("relentity.number", "in", relEntityNumberSet);
            relEntityFilter.and(new QFilter("configitem.enable", "=", "1"))
                    .and(new QFilter("sourceentity.number", "in", relParentEntityNumberSet));
            List<DynamicObject> relEntityDynList = relEntityConfService.queryOriginalList("id,relentity.number,keyfields",
                    new QFilter[]{relEntityFilter});
            if (CollectionUtils.isNotEmpty(relEntityDynList)) {
                entityKeyFieldsMap.putAll(relEntityDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("relentity.number"), dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
            }
        }
        return entityKeyFieldsMap;
    }

    /**
     * 同步单个导入实体数据
     *
     * @param configItemSyncEntityDataBean 配置项同步实体数据Bean对象
     */
    private void syncEntityAllData(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean) {
        String entityNumber = configItemSyncEntityDataBean.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBean.getEntityRowDataBoList();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        Set<Object> allValidFailRowDataPkIdSet = configItemSyncEntityDataBean.getAllValidFailRowDataPkIdSet();
        LOG.info("syncEntityAllData,entityNumber={},syncRowData.size={}", entityNumber, entityRowDataBoList.size());
        if (MetadataUtils.hisEntity(entityNumber)) {
            Set<Long> confItemBoIdSet = new HashSet<>(16);
            entityRowDataBoList.stream().filter(rowDataBo -> !allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId())).forEach(rowDataBo -> confItemBoIdSet.add(idToLong(rowDataBo.getPkId())));
            // 同步历史事件
            syncHisEventData(configItemSyncEntityDataBean, confItemBoIdSet);
        }
        EntityBo entityBo = new EntityBo(entityNumber);
        syncCtrEntityData(configItemSyncEntityDataBean);
        // 同步实体数据
        QFilter entityDelFilter = getEntityDelFilter(configItemSyncEntityDataBean, entityBo);
        if (MetadataUtils.hisEntity(entityNumber) && entityDelFilter != null) {
            Set<Long> boIdSet = entityRowDataBoList.stream().map(RowDataBo::getBoId).collect(Collectors.toSet());
            entityDelFilter.or(new QFilter("boid", "in", boIdSet));
        }
        configItemSyncEntityDataBean.getBakEntitySqlFileName();
        configItemSyncEntityDataBean.getBakFilePath();
        syncEntityItselfData(configItemSyncEntityDataBean, entityDelFilter, entityBo);
        LOG.info("syncEntityAllData,entityNumber={},entityRowDataBoList.size={},cost={}ms", entityNumber,
                entityRowDataBoList.size(), System.currentTimeMillis() - startTime);
    }

    /**
     * 写入实体控制引用数据
     *
     * @param configItemSyncEntityDataBean 配置项同步实体数据Bean对象
     */
    private void syncCtrEntityData(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean) {
        if (!MetadataUtils.checkBaseDataCtrl(configItemSyncEntityDataBean.getEntityNumber()) ||
                CollectionUtils.isEmpty(configItemSyncEntityDataBean.getEntityRowDataBoList())) {
            return;
        }
        List<CtrlRelTableBo> entityCtrlRelTableBoList = configItemSyncEntityDataBean.getEntityCtrlRelTableBoList();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)) {
            return;
        }
        StringBuilder saveSqlSb = new StringBuilder();
        String entityNumber = configItemSyncEntityDataBean.getEntityNumber();
        DBRoute dbRoute = DBRoute.of(MetadataUtils.getMainEntityType(entityNumber).getDBRouteKey());
        for (CtrlRelTableBo ctrlRelTableBo : entityCtrlRelTableBoList) {
            String dataSql = ctrlRelTableBo.getKsql();
            if (!HRStringUtils.isEmpty(dataSql) && isCtrSqlContainPkId(configItemSyncEntityDataBean, dataSql)) {
                saveSqlSb.append(dataSql).append("\r\n");
            }
        }
        // 删除数据
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBean.getEntityRowDataBoList();
        List<Object> bakPkIdList = new ArrayList<>(10);
        entityRowDataBoList.forEach(bo -> bakPkIdList.add(bo.getPkId()));
        delOldCtrTableData(dbRoute, configItemSyncEntityDataBean);
        if (HRStringUtils.isNotEmpty(saveSqlSb.toString())) {
            long syncCtrSqlStartTime = System.currentTimeMillis();
            executeSql(dbRoute, saveSqlSb);
            LOG.info("syncCtrEntityData,entityNumber={},cost={}ms", configItemSyncEntityDataBean.getEntityNumber(),
                    System.currentTimeMillis() - syncCtrSqlStartTime);
        }
    }

    /**
     * 判断是否可以插入
     */
    private boolean isCtrSqlContainPkId(ConfigItemSyncEntityDataBean configItemSyncEntityDataBean, String dataSql) {
        boolean isContainPkId = true;
        for (Object pkId : configItemSyncEntityDataBean.getAllValidFailRowDataPkIdSet()) {
            if (!dataSql.contains(pkId + "") || !dataSql.contains(pkId + ",")) {
                isContainPkId = false;
                break;
            }
        }
        return isContainPkId;
    }

    /**
     * 更新单个实体编码的ID给表包
     *
     * @param rowDataUpParamBo 更新参数Bo对象
     * @param confItemValidBo  配置项校验条件对象
     * @return 所有实体数据ID与数据库ID映射
     */
    private Map<String, Map<Object, Object>> updateEntityIdInDataPacket(RowDataUpParamBo rowDataUpParamBo, ConfItemValidBo confItemValidBo) {
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        }
        Set<Object> pkIdSet = new HashSet<>(16);
        Map<String, Set<Object>> keyFieldMap = new HashMap<>(16);
        getKeyFieldValue(entityRowDataBoList, keyFieldSet, pkIdSet, keyFieldMap);
        QFilter[] filterArr = getUpEntityFilter(rowDataUpParamBo, pkIdSet, keyFieldMap);
        String selectFields = "id," + String.join(",", keyFieldSet);
        if (keyFieldSet.contains("id")) {
            selectFields = String.join(",", keyFieldSet);
        }
        if (rowDataUpParamBo.getHisMod()) {
            selectFields += "," + "boid" + "," + "iscurrentversion";
        }
        List<DynamicObject> dbEntityDynList = getEntityDynListFromDb(entityNumber, selectFields, filterArr);
        if (CollectionUtils.isEmpty(dbEntityDynList)) {
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
            // 更新分类F7字段的值
            updateEntityRelItemClassF7Id(rowDataUpParamBo);
            return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        }
        // 比较是否部分ID一致，更新包里的ID
        compareMainEntityAndUpId(rowDataUpParamBo, dbEntityDynList, confItemValidBo);
        if (rowDataUpParamBo.getControlMod()) {
            // 存在控制规则生效，更新控制规则的引用值
            upCtrRelTableData(rowDataUpParamBo);
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
        }
        if (rowDataUpParamBo.getHisMod() && !rowDataUpParamBo.getNeedAllHis()) {
            upHisEventData(rowDataUpParamBo);
        }
        return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
    }

    /**
     * 更新分类基础资料实体F7ID值
     *
     * @param rowDataUpParamBo 更新参数Bo对象
     */
    private void updateEntityRelItemClassF7Id(RowDataUpParamBo rowDataUpParamBo) {
        if (rowDataUpParamBo.getRelEntity()) {
            // 关联实体不需要重复判断
            return;
        }
        Map<String, String> confItemF7ProVsF7EntityNumMap = rowDataUpParamBo.getRelF7ProVsF7EntityNumMap();
        // 分类关联实体值对象
        Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap = new HashMap(16);
        List<RelEntityBo> relEntityBoList = rowDataUpParamBo.getRelEntityBoList();
        relEntityBoList.forEach(relEntityBo -> relEntityNumVsRowDataListMap.put(relEntityBo.getEntityNumber(),
                relEntityBo.getRowDataBoList()));
        // 主表实体值对象
        List<RowDataBo> rowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        for (Map.Entry<String, String> f7Entry : confItemF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseEntityId = f7Entry.getValue();
            List<RowDataBo> relEntityRowDataBoList = relEntityNumVsRowDataListMap.get(baseEntityId);
            boolean f7ItemClass = MetadataUtils.isF7ItemClass(rowDataUpParamBo.getEntityNumber(), f7ProName);
            if (!f7ItemClass &&
                    (CollectionUtils.isEmpty(relEntityRowDataBoList) || rowDataUpParamBo.getRelEntity())) {
                continue;
            }
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber());
            compareItemClassF7Up(relEntityNumVsRowDataListMap, rowDataBoList, f7ProName, relEntityRowDataBoList,
                    mainEntityType);
        }
    }

    /**
     * 比较分类并更新
     */
    private void compareItemClassF7Up(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                      List<RowDataBo> rowDataBoList, String f7ProName, List<RowDataBo> relEntityRowDataBoList,
                                      MainEntityType mainEntityType) {
        boolean f7ItemClass = MetadataUtils.isF7ItemClass(mainEntityType.getName(), f7ProName);
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String mainFieldName = fieldBo.getFieldName();
                if (StringUtils.equals(f7ProName, mainFieldName) &&
                        StringUtils.equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getByType(), fieldBo.getFieldType())) {
                    if (f7ItemClass) {
                        // 分类
                        relEntityRowDataBoList = getItemClassRowDataList(relEntityNumVsRowDataListMap, f7ProName,
                                mainEntityType, rowDataBo);
                        if (relEntityRowDataBoList == null) {
                            continue;
                        }
                    }
                    Map<String, Object> mainRelF7Map =
                            ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    Object mainPkId = mainRelF7Map.get("id");
                    Object mainNumber = mainRelF7Map.get("number");
                    if (mainNumber == null) {
                        continue;
                    }
                    // 开始更新对应
                    compareFromRelEntityAndUpRelClassF7Val(relEntityRowDataBoList, fieldBo, mainPkId, mainNumber);
                } else if (StringUtils.equals(EntityPropertyTypeEnum.ENTRY_PROP.getByType(), fieldBo.getFieldType()) ||
                        StringUtils.equals(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType(), fieldBo.getFieldType())) {
                    // 遍历分录
                    compareItemClassF7Up(relEntityNumVsRowDataListMap,
                            ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), f7ProName,
                            relEntityRowDataBoList, mainEntityType);
                }
            }
        }
    }

    /**
     * 获取分类对应实体的行数据列表
     */
    private List<RowDataBo> getItemClassRowDataList(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                                    String f7ProName, MainEntityType mainEntityType,
                                                    RowDataBo rowDataBo) {
        String typePropName =
                ((ItemClassProp) MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType,
                        f7ProName)).getTypePropName();
        List<Object> itemClassEntityNumList =
                ConfItemUtils.getFieldIdValueByPropName(rowDataBo.getFieldBoList(),
                        typePropName);
        if (CollectionUtils.isEmpty(itemClassEntityNumList)) {
            return null;
        }
        String itemClassEntityNumber = (String) itemClassEntityNumList.get(0);
        return relEntityNumVsRowDataListMap.get(itemClassEntityNumber);
    }

    /**
     * 从关联实体对象中查找对应的关联基础资料分类F7值并赋值导入实体对象、表包里
     *
     * @param mainPkId   导入实体F7实体主键ID
     * @param mainNumber 导入实体编码值
     */
    private void compareFromRelEntityAndUpRelClassF7Val(List<RowDataBo> relEntityRowDataBoList, FieldBo fieldBo,
                                                        Object mainPkId, Object mainNumber) {
        for (RowDataBo relRowDataBo : relEntityRowDataBoList) {
            Object pkId = relRowDataBo.getPkId();
            if (mainPkId.equals(pkId)) {
                // 已经查到对应的，跳出循环
                break;
            }
            Object relEntityNumVal =
                    ConfItemUtils.getFieldValueByPropName(relRowDataBo.getFieldBoList(),
                            "number");
            if (relEntityNumVal == null) {
                continue;
            }
            Long boId = relRowDataBo.getBoId();
            if (mainNumber.equals(relEntityNumVal)) {
                List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
                for (FieldBo mainF7FieldBo : fieldBoList) {
                    if (StringUtils.equals(mainF7FieldBo.getFieldName(),
                            "id") && boId != null && Long.parseLong(pkId + "") == boId) {
                        mainF7FieldBo.setFieldValue(pkId);
                    } else if (StringUtils.equals(mainF7FieldBo.getFieldName(), "id")) {
                        mainF7FieldBo.setFieldValue(pkId);
                    }
                }
                fieldBo.setFieldValue(fieldBoList);
                fieldBo.setRelF7IdVal(pkId);
            }
        }
    }

    /**
     * 更新数据控制引用关联的F7值
     *
     * @param rowDataUpParamBo 更新参数Bo对象
     * @param confItemValidBo  配置项校验条件对象
     */
    private void upCtrRelF7OrgIdData(RowDataUpParamBo rowDataUpParamBo, ConfItemValidBo confItemValidBo) {
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        Map<Object, Object> relOrgF7OldIdVsNewIdMap = confItemValidBo.getRelOrgF7OldIdVsNewIdMap();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList) || ObjectUtils.isEmpty(relOrgF7OldIdVsNewIdMap)
                || !rowDataUpParamBo.getControlMod()) {
            return;
        }
        replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, relOrgF7OldIdVsNewIdMap);
    }

    /**
     * 将控制规则SQL中的旧ID替换为数据库ID
     */
    public void replaceAllCtrlId(RowDataUpParamBo rowDataUpParamBo, List<CtrlRelTableBo> entityCtrlRelTableBoList, Map<Object, Object> dataIdVsDbIdMap) {
        for (Map.Entry<Object, Object> relF7OrgEntry : dataIdVsDbIdMap.entrySet()) {
            Object dataId = relF7OrgEntry.getKey();
            Object dbId = relF7OrgEntry.getValue();
            if (dataId == null || dbId == null || rowDataUpParamBo.getCheErrPkIdSet().contains(dataId)) {
                continue;
            }
            // ctrl更新
            for (CtrlRelTableBo ctrlRelTableBo : entityCtrlRelTableBoList) {
                if (StringUtils.isEmpty(ctrlRelTableBo.getKsql())) {
                    continue;
                }
                String ksql = ctrlRelTableBo.getKsql();
                ksql = ksql.replaceAll("= " + dataId.toString() + ";", "= " + dbId.toString() + ";");
                ksql = ksql.replaceAll("= " + dataId.toString() + " ", "= " + dbId.toString() + " ");
                ksql = ksql.replaceAll("\\(" + dataId.toString() + ",", "(" + dbId.toString() + ",");
                ksql = ksql.replaceAll("," + dataId.toString() + ",", "," + dbId.toString() + ",");
                ctrlRelTableBo.setKsql(ksql);
            }
        }
    }
}
