package kd.hdtc.hrcc.business.application.external.impl;

import kd.hdtc.hrcc.business.application.external.IRiccConfigItemsDomainService;

/**
 * @description 基础配置服务
 */
public class RiccConfigItemsDomainServiceImpl implements IRiccConfigItemsDomainService {
}
