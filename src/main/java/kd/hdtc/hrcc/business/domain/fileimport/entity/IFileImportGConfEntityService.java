package kd.hdtc.hrcc.business.domain.fileimport.entity;

import java.util.Map;
import java.util.Set;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 附件导入-导入业务来源实体服务
 */
public interface IFileImportGConfEntityService extends IBaseEntityService {

    /**
     * 根据导入业务来源shell获取迁移配置
     *
     * @param source 导入业务
     * @return 导入业务来源对应的迁移配置
     */
    Map<String, Map<String,Object>> getFileImportGConfBySource (String... source);


    /**
     * 从缓存中获取所有导入来源的交互value
     */
    Set<String> getAllImportSourceFromCache();
}
