package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 文件导入-映射关系
 */
public interface IFileImpenMapRelEntityService extends IBaseEntityService {
}
