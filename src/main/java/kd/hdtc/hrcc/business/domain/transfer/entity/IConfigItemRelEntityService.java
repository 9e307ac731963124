package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 配置项关联实体配置（hrcc_relentityconf） 服务
 **/
public interface IConfigItemRelEntityService extends IBaseEntityService {
}
