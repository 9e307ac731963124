/*
 * Declares lookups of attachment import config objects, one by ID or several by an ID list.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 附件导入-附件导入配置实体服务
 */
public interface IFileImportConfigEntityService extends IBaseEntityService {


    /**
     * 根据id获取附件导入配置
     */
    DynamicObject queryConfigById(Long fileImportConfigId);

    /**
     * Batch form of queryConfigById; the interface does not fix whether results follow the order
     * of configIds.
     */
    List<DynamicObject> queryConfigListByIds(List<Long> configIds);
}
