package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 配置项分组表 服务
 **/
public interface IConfigGroupEntityService extends IBaseEntityService {

    /**
     * 通过编码获取分组信息
     *
     * @param number number
     * @return 结果
     */
    DynamicObject queryByNumber(String number);

}
