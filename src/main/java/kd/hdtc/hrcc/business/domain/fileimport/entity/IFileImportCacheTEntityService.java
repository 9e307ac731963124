package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 文件导入-临时表记录缓存实体服务
 */
public interface IFileImportCacheTEntityService extends IBaseEntityService {
}
