package kd.hdtc.hrcc.business.domain.common.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @description 实体对象（bos_entityobject）服务
 */
public interface IBosEntityObjectEntityService extends IBaseEntityService {

    /**
     * 通过实体编码查询实体对象
     *
     * @param number 实体编码
     * @return 实体对象，不存在时为null
     */
    DynamicObject queryOneByNumber(String number);

    /**
     * 通过实体编码批量查询实体对象
     *
     * @param numberList 实体编码集合
     * @return 实体编码与实体对象的映射
     */
    Map<String, DynamicObject> queryOneByNumberList(List<String> numberList);
}
