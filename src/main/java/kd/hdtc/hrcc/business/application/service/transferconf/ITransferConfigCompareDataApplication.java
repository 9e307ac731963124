package kd.hdtc.hrcc.business.application.service.transferconf;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataDetailBo;

/**
 * @description 配置数据与目标环境数据比较应用服务
 */
public interface ITransferConfigCompareDataApplication {

    /**
     * 比较配置数据与目标环境的同一数据，比较结果写入各比较bo
     *
     * @param boList 比较bo
     * @return 目标环境数据获取失败时的提示，否则为null
     */
    String getConfigCompareDataByConfigInfo(List<TransferConfigCompareDataBo> boList);

    /**
     * 按实体属性逐个比较两条数据
     *
     * @param srcData    当前环境数据
     * @param targetData 目标环境数据
     * @param entity     实体（或分录）类型
     * @param excludeCol 不比较的属性，逗号分隔
     * @return 比较详情
     */
    List<TransferConfigCompareDataDetailBo> getDiffCompareData(Map<String, Object> srcData, Map<String, Object> targetData,
                                                               IDataEntityType entity, String excludeCol);
}
