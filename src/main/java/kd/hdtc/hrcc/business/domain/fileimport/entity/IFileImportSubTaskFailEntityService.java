package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 附件导入-子任务报错信息实体服务
 */
public interface IFileImportSubTaskFailEntityService extends IBaseEntityService {
}
