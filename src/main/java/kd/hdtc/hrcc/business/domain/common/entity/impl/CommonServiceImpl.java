/*
 * Generic entity service bound to the entity number the caller passes in; all of its behaviour
 * comes from AbstractBaseEntityService.
 */
package kd.hdtc.hrcc.business.domain.common.entity.impl;

import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @description 通用实体服务，按构造时传入的实体编码读写数据
 */
public class CommonServiceImpl extends AbstractBaseEntityService {

    public CommonServiceImpl(String entityNumber) {
        super(entityNumber);
    }
}
