package kd.hdtc.hrcc.business.application.external.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 基础配置项目服务
 */
public interface IRiccConfigItemsEntityService {

    /**
     * 通过业务实体标识查询
     *
     * @param bizEntityIdList 业务实体标识集合
     * @return 实例集合
     */
    DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList);
}
