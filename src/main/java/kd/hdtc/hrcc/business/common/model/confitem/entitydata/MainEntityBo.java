/*
 * Extends the entity loader for a configuration item's main entity. Its handleRowData gives each
 * row its own id as structure id and records the row's position in the parameter's id-to-index
 * map, which RelEntityBo reads to order related rows. After loading, generateEntityData splits the
 * entity numbers referenced by F7 fields into those registered and enabled in hrcc_configitems and
 * all others, skipping blacklisted and empty ones. The remaining fields are carried for export:
 * related entity rows, referenced system data and the post-transfer service parameters.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @description 配置项主实体数据bo：一个配置项的转储数据包（主实体数据、关联子实体数据、引用的基础资料与后置服务），
 * 导出时序列化为 JSON，导入时由 JSON 还原
 */
public class MainEntityBo extends EntityDataBo {

    private static final String CONF_ITEM_ENTITY = "hrcc_configitems";

    /**
     * 关联子实体数据
     */
    private List<RelEntityBo> relEntityBoList = new ArrayList<>(10);

    /**
     * 源实体字段与挂在其上的关联子实体编码的映射
     */
    private Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap = new HashMap<>(16);

    /**
     * F7引用的实体中为HR配置项（hrcc_configitems 中已启用）的实体编码
     */
    private List<String> hrConfItemEntityNumList = new ArrayList<>(10);

    /**
     * F7引用的实体中非HR配置项的实体编码
     */
    private List<String> sysConfItemEntityNumList = new ArrayList<>(10);

    /**
     * 引用的非HR配置项基础资料数据
     */
    private List<SysConfItemBo> sysConfItemBoList = new ArrayList<>(10);

    /**
     * 转储后置微服务参数（ConfItemMicroserviceInfo 列表的 JSON）
     */
    private String confItemMicroserviceParams;

    public MainEntityBo() {
    }

    public MainEntityBo(String entityNumber, String parentEntity, Boolean needAllHis) {
        super(entityNumber, parentEntity, needAllHis);
    }

    /**
     * 读取主实体数据后，将F7引用的实体（不含黑名单）分为HR配置项实体与非HR配置项实体
     *
     * @param transferDataParamBoList 转储参数
     */
    @Override
    public void generateEntityData(List<TransferDataParamBo> transferDataParamBoList) {
        super.generateEntityData(transferDataParamBoList);
        // The check covers all rows loaded so far; when none exist, no referenced entity is
        // classified.
        if (CollectionUtils.isEmpty(getRowDataBoList())) {
            return;
        }
        Set<String> baseEntityBlackSet = new HashSet<>(16);
        // Blacklists from every parameter are merged, so an entity excluded by any one parameter
        // is excluded for all.
        transferDataParamBoList.forEach(paramBo -> baseEntityBlackSet.addAll(paramBo.getBaseEntityBlackList()));
        // Empty numbers, such as those recorded for item-class fields without a base entity, are
        // dropped here.
        Set<String> relF7EntityNumSet = getRelF7ProVsF7EntityNumMap().values().stream()
                .filter(entityNum -> StringUtils.isNotEmpty(entityNum) && !baseEntityBlackSet.contains(entityNum))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (relF7EntityNumSet.isEmpty()) {
            return;
        }
        // One query fetches the numbers present in hrcc_configitems with enable "1"; everything
        // else counts as a non-HR entity.
        Set<String> hrConfItemEntityNumSet = QueryServiceHelper.query(CONF_ITEM_ENTITY, NUMBER,
                new QFilter[]{new QFilter(NUMBER, "in", relF7EntityNumSet), new QFilter("enable", "=", "1")})
                .stream().map(dyn -> dyn.getString(NUMBER)).collect(Collectors.toSet());
        for (String relF7EntityNum : relF7EntityNumSet) {
            List<String> entityNumList = hrConfItemEntityNumSet.contains(relF7EntityNum) ? hrConfItemEntityNumList : sysConfItemEntityNumList;
            // The contains check keeps each list free of duplicates, also across repeated calls,
            // since the lists are never cleared here.
            if (!entityNumList.contains(relF7EntityNum)) {
                entityNumList.add(relF7EntityNum);
            }
        }
    }

    /**
     * 主实体数据的结构长id为自身id，并记录数据id的行序号供关联实体使用
     */
    @Override
    protected void handleRowData(TransferDataParamBo transferDataParamBo, DynamicObject[] dataDyns, List<RowDataBo> entityRowDataBoList) {
        Map<Object, Integer> mainBoIdVsIdxMap = transferDataParamBo.getMainBoIdVsIdxMap();
        // Rows of earlier parameters are already appended, so indices continue after them: with 3
        // rows loaded, a batch of 2 gets indices 3 and 4.
        int startIdx = getRowDataBoList().size();
        for (int i = 0; i < entityRowDataBoList.size(); i++) {
            RowDataBo rowDataBo = entityRowDataBoList.get(i);
            // A main row's structure id is its own primary key as text, e.g. "100"; related rows
            // build theirs as source id, "!", own id.
            rowDataBo.setStructLongId(String.valueOf(rowDataBo.getPkId()));
            // putIfAbsent keeps the first index when the same key appears again.
            mainBoIdVsIdxMap.putIfAbsent(rowDataBo.getPkId(), startIdx + i);
        }
    }

    public List<RelEntityBo> getRelEntityBoList() {
        return relEntityBoList;
    }

    public void setRelEntityBoList(List<RelEntityBo> relEntityBoList) {
        this.relEntityBoList = relEntityBoList == null ? new ArrayList<>(10) : relEntityBoList;
    }

    public Map<String, Set<String>> getSourceFieldNumVsRelEntityNumMap() {
        return sourceFieldNumVsRelEntityNumMap;
    }

    public void setSourceFieldNumVsRelEntityNumMap(Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap) {
        this.sourceFieldNumVsRelEntityNumMap = sourceFieldNumVsRelEntityNumMap == null ? new HashMap<>(16) : sourceFieldNumVsRelEntityNumMap;
    }

    public List<String> getHrConfItemEntityNumList() {
        return hrConfItemEntityNumList;
    }

    public void setHrConfItemEntityNumList(List<String> hrConfItemEntityNumList) {
        this.hrConfItemEntityNumList = hrConfItemEntityNumList == null ? new ArrayList<>(10) : hrConfItemEntityNumList;
    }

    public List<String> getSysConfItemEntityNumList() {
        return sysConfItemEntityNumList;
    }

    public void setSysConfItemEntityNumList(List<String> sysConfItemEntityNumList) {
        this.sysConfItemEntityNumList = sysConfItemEntityNumList == null ? new ArrayList<>(10) : sysConfItemEntityNumList;
    }

    public List<SysConfItemBo> getSysConfItemBoList() {
        return sysConfItemBoList;
    }

    public void setSysConfItemBoList(List<SysConfItemBo> sysConfItemBoList) {
        this.sysConfItemBoList = sysConfItemBoList == null ? new ArrayList<>(10) : sysConfItemBoList;
    }

    public String getConfItemMicroserviceParams() {
        return confItemMicroserviceParams;
    }

    public void setConfItemMicroserviceParams(String confItemMicroserviceParams) {
        this.confItemMicroserviceParams = confItemMicroserviceParams;
    }
}
