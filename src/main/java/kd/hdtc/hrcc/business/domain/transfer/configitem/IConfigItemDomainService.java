/*
 * Declares the domain operations on configuration items and their groups (trees). These cover
 * batch deletion, syncing items and trees, preset variants driven by parameter beans, saving,
 * lookups by number or parent entity, building relation rows across layers, handling imported
 * data, allocating order fields and data positions, and the save-and-publish checks. Sync and
 * RICC operations return a fastjson JSONObject result rather than throwing per item. Query methods
 * return BOS DynamicObject arrays, lists or collections. The relation methods thread an int layer
 * through handleRelConfigItem, getConfItemData and getCurrentLayer, so callers must pass a
 * consistent depth.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;

public interface IConfigItemDomainService {
	/**
	 * As an interface field this is implicitly public static final, so it is built once and the
	 * same QFilter instance is shared by every implementer and caller. It matches rows whose
	 * enable field equals the string "1", compared as text rather than as a number.
	 */
	QFilter ENABLE_FILTER = new QFilter("enable", "=", "1");

	/**
	 * 批量删除配置项
	 *
	 * @param idSet
	 *            idSet
	 */
	void batchDelConfigItem(Set<Long> idSet);

	/**
	 * 批量删除Ricc配置项
	 *
	 * @param idSet
	 *            idSet
	 */
	JSONObject batchDelRiccConfigItem(Set<Long> idSet);

	/**
	 * 获取系统预设配置项信息
	 *
	 * @param idSet
	 *            对象ID
	 * @return 配置项信息集合
	 */
	DynamicObject[] getSysPresetConfigItemInfo(Set<Long> idSet);

	/**
	 * 同步配置树
	 *
	 * @param treeId
	 *            分组id
	 */
	JSONObject syncConfigTree(Long treeId, boolean needCheck);

	/**
	 * 预设参数同步配置树
	 *
	 * @param treeParam
	 *            treeParam
	 */
	JSONObject syncPresetConfigTree(List<PresetConfTreeParamBo> treeParam);

	/**
	 * 同步配置项
	 *
	 * @param configItemId
	 *            配置项id
	 * @param needCheck
	 *            未应用的配置项是否允许同步
	 */
	JSONObject syncConfigItem(List<Long> configItemId, boolean needCheck);

	/**
	 * 预设参数同步配置项
	 *
	 * @param configItemParam
	 *            configItemParam
	 */
	JSONObject syncPresetConfigItem(List<PresetConfItemParamBo> configItemParam);

	/**
	 * 加载实体关联明细行
	 *
	 * @param relEntries
	 *            relEntries
	 * @param planId
	 *            planId
	 */
	void loadRelEntityEntry(DynamicObjectCollection relEntries, long planId);

	/**
	 * 根据单据编码获取配置项
	 *
	 * @param billNoSet
	 *            单据编码
	 * @return 配置项
	 */
	DynamicObject[] getEnableConfigItemByNumbers(Set<String> billNoSet);

	/**
	 * 获取全部配置项的编码
	 *
	 * @return 编码列表
	 */
	Set<String> getConfigItemNumber();

	/**
	 * 根据配置项编码获取配置项信息
	 *
	 * @param numbers
	 *            配置项编码
	 * @return 配置项信息列表
	 */
	DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> numbers);

	/**
	 * 批量保存配置项
	 *
	 * @param datas
	 *            保存的数据
	 * @return 返回保存后的id
	 */
	List<Long> batchSaveConfigItem(DynamicObject datas);

	/**
	 * 保存实体的配置项
	 *
	 * @param data
	 *            配置项
	 */
	void saveConfigItem(DynamicObject data, boolean flag);

	/**
	 * 执行保存配置项(不启动事务)
	 *
	 * @param data
	 *            配置项
	 */
	void saveConfigItemNotOp(DynamicObject[] data);

	/**
	 * 删除配置项以及关联的组下配置项
	 *
	 * @param ids
	 *            ids
	 */
	void delConfItemAndRelCof(List<Long> ids);

	/**
	 * 处理关联明细的配置项
	 *
	 * @param relEntityConfiNum
	 *            关联的实体配置项编号
	 * @param rowData
	 *            关联明细行数据
	 * @param layer
	 *            层级
	 */
	DynamicObjectCollection handleRelConfigItem(String relEntityConfiNum, DynamicObject rowData, int layer);

	/**
	 * 生成配置项数据
	 *
	 * @param transferDataParamBo
	 *            transferDataParamBo
	 * @param sourceData
	 *            sourceData
	 * @param layer
	 * @return 源数据
	 */
	List<MainEntityBo> getConfItemData(TransferDataParamBo transferDataParamBo, List<MainEntityBo> sourceData,
		int layer);

	/**
	 * 获取配置项的自身配置项数据
	 *
	 * @param confItemNumbers
	 *            confItemNumbers
	 * @return 配置项自身数据源
	 */
	List<HrConfItemDataBo> getHrConfItemItselfData(List<String> confItemNumbers);

	/**
	 * 根据实体获取实体业务对象
	 *
	 * @param entityNum
	 *            实体编码
	 * @return 实体对象
	 */
	DynamicObject getBosEntityObjectByNumber(String entityNum);

	/**
	 * 构造回写数据
	 *
	 * @param configItemInfoList
	 *            配置项的实体关联明细行集合
	 * @return 组织好的回写数据
	 */
	ILocaleString getWriteBackRelEntity(List<Map<String, Object>> configItemInfoList);

	/**
	 * 封装配置项信息 - 应对外部调用
	 *
	 * @param rowData
	 *            关联实体的配置项单据头数据集合
	 * @return 包含编号名称和ID的数据集合
	 */
	List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection rowData);

	/**
	 * 获取当前层
	 *
	 * @param id
	 *            id
	 * @param relEntries
	 *            relEntries
	 * @param current
	 *            当前层
	 * @return 获取当前层
	 */
	int getCurrentLayer(Long id, DynamicObjectCollection relEntries, int current);

	/**
	 * 获取必录提示
	 *
	 * @param relEntries
	 *            配置项单据头明细
	 * @return 提示
	 */
	String getRelEntityRequireMsgTip(DynamicObjectCollection relEntries);

	/**
	 * 处理配置项导入的数据
	 *
	 * @param importDatas
	 *            导入数据
	 * @return 处理后的导入数据
	 */
	Map<String, Object> handleConfItemImportData(String importDatas);

	/**
	 * 获取配置项所有记录的id集合 适用去重的业务场景
	 *
	 * @param entityNumbers
	 *            entityNumbers
	 * @return 返回配置项所有记录的id集合
	 */
	Map<String, Set<Long>> getAllConfItemIdList(Set<String> entityNumbers);

	/**
	 * 根据entityNumbers获取启用配置项数据 versionnumber('')||calendar()||formid||entitynumber||issyspreset||isquitjob
	 *
	 * @param entityNumbers
	 *            entityNumbers 父源实体
	 * @param confItemNumbers
	 *            confItemNumbers 配置项编码
	 * @param sourceField
	 *            sourceField 配置项父源实体字段
	 * @param selectFields
	 *            selectFields 查询字段
	 * @return 配置项数据
	 */
	List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String entityNumbers, Set<String> confItemNumbers,
		String sourceField, String selectFields);

	/**
	 * 根据entityNumbers获取配置项数据 versionnumber('')||calendar()||formid||entitynumber||issyspreset||isquitjob
	 *
	 * @param entityNumbers
	 *            entityNumbers 父源实体
	 * @param confItemNumbers
	 *            confItemNumbers 配置项编码
	 * @param sourceField
	 *            sourceField 配置项父源实体字段
	 * @param selectFields
	 *            selectFields 查询字段
	 * @return 配置项数据
	 */
	List<DynamicObject> getAllConfItemInfoByEntityNumbers(String entityNumbers, Set<String> confItemNumbers,
		String sourceField, String selectFields);

	/**
	 * 批量获取子节点数据
	 *
	 * @param parentNodes
	 *            parentNodes
	 * @param entityType
	 *            bos实体类型
	 * @return DynamicObjectCollection
	 */
	DynamicObjectCollection getChildrenDynamicObject(Object[] parentNodes, BasedataEntityType entityType);

	/**
	 * 预设删除系统预设配置项树
	 *
	 * @param idList 删除树所需参数
	 * @return JSONObject 执行结果
	 */
	JSONObject delSysConfigTrees(List<Long> idList);

	/**
	 * 构建删除配置项分组界面参数
	 *
	 * @param entityCountRelationData 依赖当前配置项实体映射关系原数据
	 * @param result 执行结果
	 * @param operateName 操作名称
	 * @param syncDelSysGroupFailMap 同步删除系统分组失败信息
	 * @return FormShowParameter
	 */
	FormShowParameter getDelConfGroupFormShowParameter(Map<Long, Object> entityCountRelationData,
		OperationResult result, String operateName, Map<Long, Object> syncDelSysGroupFailMap);

	/**
	 * 获取配置项Field的值
	 *
	 * @param rowDataList 需要过滤的数据
	 * @param keyFields 配置项的关键字集合
	 * @return Map
	 */
	@Deprecated
	Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> rowDataList, Set<String> keyFields);


	/**
	 * 查询最大配置项标识
	 *
	 * @param configItem 配置项
	 * @return 当前group下最大标识
	 */
	int queryMaxConfigItemOrderField(DynamicObject configItem);

	/**
	 * 查询可用的配置项标识
	 *
	 * @param configItem 配置项
	 * @return 可用的标识
	 */
	String queryNewConfigItemOrderField(DynamicObject configItem);

	/**
	 * 查询可用的扩展数据位置
	 *
	 * @return 可用的扩展数据位置
	 */
	int queryExtendConfigNumber();

	/**
	 * 查询可用的预置数据位置
	 *
	 * @return 可用的预置数据位置
	 */
	int queryPresetConfigNumber();

    /**
     * 预设Ricc配置项数据打包方案
     *
     * @param paramBo 参数bo
     * @return 执行结果
     */
	JSONObject presetRiccConfItemPackScheme(List<PackSchemePresetParamBo> paramBo);

	/**
	 * 配置项保存即发布校验
	 *
	 * @param confItemIds 配置项id
	 */
	void itemExistCheckAndProcess(List<String> confItemIds);

	/**
	 * 配置项分组保存即发布校验
	 *
	 * @param confItemTreeIds 配置项id
	 */
	void itemTreeExistCheckAndProcess(List<String> confItemTreeIds);
}
