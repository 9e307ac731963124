package kd.hdtc.hrcc.business.application.external.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 人力云服务
 */
public interface IHrcsHrCloudEntityService {

    /**
     * 通过编码查询
     *
     * @param number 编码
     * @return 实例
     */
    DynamicObject queryByNumber(String number);
}
