package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;

/**
 * 附件导入配置表领域层
 */
public interface IFileImportConfigDomainService {

    /**
     * 根据id获取附件导入配置
     */
    FileImportConfigBo getConfigBoById(Long targetConfigId);


    /**
     * 根据id集合获取文件附件导入配置
     */
    List<FileImportConfigBo> getConfigInfoBoByIdSet(Set<Long> configIds);

    /**
     * 对文件进行校验
     */
    FileImportPreviewResultBo validateFileNameByConfig(FileImportPreviewResultBo previewResultBo);


    /**
     * 附件导入预览
     */
    Map<String, FileImportPreviewResultBo> validFileImportPreviewResult(Map<String, List<DynamicObject>> entityMigrationDynMap, Map<Long, DynamicObject> subConfVsMigrationDynMap, List<FileImportConfigBo> configBoList, Map<Long, FileImportMigrationValidResultBean> migrationIdValidResultMap);

}
