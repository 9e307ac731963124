package kd.hdtc.hrcc.business.domain.fileimport.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

/**
 * description: 附件导入-迁移领域服务；从迁移中间表生成任务尚未支持，调用时抛出业务异常
 */
public class FileImportMigrationDomainServiceImpl implements IFileImportMigrationDomainService {

    private static final String NOT_SUPPORTED = "migration from the cache table is not supported yet";

    @Override
    public void validMigrationDynList(List<DynamicObject> allMigrationDynList,
                                      Map<Long, FileImportMigrationValidResultBean> configIdValidResult) {
        throw new HDTCBizException("validMigrationDynList: " + NOT_SUPPORTED);
    }

    @Override
    public DynamicObject buildTaskDyn(FileImportConfigBo configBo, List<DynamicObject> configDynList,
                                      FileImportPreviewResultBo previewResultBo) {
        throw new HDTCBizException("buildTaskDyn: " + NOT_SUPPORTED);
    }

    @Override
    public DynamicObject buildDelTaskDyn(FileImportConfigBo targetConfig, List<DynamicObject> taskOpDyn, Date date,
                                         DynamicObject migrateDyn) {
        throw new HDTCBizException("buildDelTaskDyn: " + NOT_SUPPORTED);
    }
}
