/*
 * Binds the inherited base entity service operations to the hrcc_relentityconf entity, so saves
 * and queries made through it act on related entity configuration records.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 配置项关联实体配置 服务
 */
public class ConfigItemRelEntityServiceImpl extends AbstractBaseEntityService implements IConfigItemRelEntityService {

    public ConfigItemRelEntityServiceImpl() {
        super("hrcc_relentityconf");
    }
}
