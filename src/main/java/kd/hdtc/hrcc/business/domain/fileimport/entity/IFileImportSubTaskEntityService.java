package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 附件导入-导入子任务实体服务（导入任务成功分录的每一行为一个子任务）
 */
public interface IFileImportSubTaskEntityService extends IBaseEntityService {
}
