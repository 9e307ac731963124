package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 文件导入-子任务实体服务
 */
public interface IFileImportTaskOpEntityService extends IBaseEntityService {
}
