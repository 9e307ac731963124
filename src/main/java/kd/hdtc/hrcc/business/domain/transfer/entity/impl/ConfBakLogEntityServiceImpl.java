/*
 * Binds the inherited base entity service operations to the hrcc_confbaklog entity, so saves and
 * queries made through it act on backup log records.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfBakLogEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 配置项数据备份日志 服务
 */
public class ConfBakLogEntityServiceImpl extends AbstractBaseEntityService implements IConfBakLogEntityService {

    public ConfBakLogEntityServiceImpl() {
        super("hrcc_confbaklog");
    }
}
