package kd.hdtc.hrcc.business.application.external.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 实体对象服务
 */
public interface IHbpEntityObjectEntityService {

    /**
     * 通过实体对象id查询
     *
     * @param id 实体对象id
     * @return 实例
     */
    DynamicObject queryByEntityObjectId(String id);
}
