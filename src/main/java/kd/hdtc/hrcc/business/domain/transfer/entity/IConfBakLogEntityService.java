package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 配置项数据备份日志（hrcc_confbaklog） 服务
 **/
public interface IConfBakLogEntityService extends IBaseEntityService {
}
