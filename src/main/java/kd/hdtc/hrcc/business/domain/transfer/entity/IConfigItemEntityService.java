package kd.hdtc.hrcc.business.domain.transfer.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 配置项信息
 **/
public interface IConfigItemEntityService extends IBaseEntityService {

    /**
     * 根据业务实体查询配置项
     *
     * @param bizEntityIdList bizEntityIdList
     * @return DynamicObject[]
     */
    DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList);

}
