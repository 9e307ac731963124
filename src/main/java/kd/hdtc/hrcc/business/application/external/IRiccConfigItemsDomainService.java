package kd.hdtc.hrcc.business.application.external;

/**
 * @description 基础配置领域服务
 */
public interface IRiccConfigItemsDomainService {
}
