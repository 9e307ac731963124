package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 附件导入-子场景配置实体服务
 */
public interface IFileImportSubSceneConfEntityService extends IBaseEntityService {
}
