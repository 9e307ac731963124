/*
 * Declares the migration steps of attachment import: validating the dynamic objects to be migrated
 * against per-config validation results, and building the task and delete-task dynamic objects for
 * a config.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;

/**
 * 附件导入-迁移领域层
 */
public interface IFileImportMigrationDomainService {
    /**
     * 校验迁移的动态类List
     *
     * @param allMigrationDynList 实体信息
     * @param configIdValidResult 配置ID对应的校验结果
     */
    void validMigrationDynList(List<DynamicObject> allMigrationDynList,
                               Map<Long, FileImportMigrationValidResultBean> configIdValidResult);

    /**
     * Builds a task dynamic object from a config, the migration rows of that config and the
     * preview result.
     */
    DynamicObject buildTaskDyn(FileImportConfigBo configBo, List<DynamicObject> migrationDynList, FileImportPreviewResultBo previewResultBo);

    /**
     * Builds a delete-task dynamic object from a target config, task operation objects, a date and
     * a migration object.
     */
    DynamicObject buildDelTaskDyn(FileImportConfigBo targetConfig, List<DynamicObject> taskOpDyn, Date date, DynamicObject migrateDyn);
}
