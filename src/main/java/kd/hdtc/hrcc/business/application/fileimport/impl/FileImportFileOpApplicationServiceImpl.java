/*
 * Starts background jobs for file import task records through FileImportTaskHandleUtils. An import
 * job is created from one record's id. Delete jobs are created one per loaded record; each record
 * then gets its job id and EXECUTING status, and all records are saved in one batch.
 */
package kd.hdtc.hrcc.business.application.fileimport.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportTaskHandleUtils;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * @description 文件导入文件操作应用服务
 */
public class FileImportFileOpApplicationServiceImpl implements IFileImportFileOpApplicationService {

    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);

    @Override
    public String generateFileImportJob(DynamicObject fileImportTaskDyn) {
        // Only the record's id is passed on; the returned string is the id of the new job.
        return FileImportTaskHandleUtils.generateFileImportJob(fileImportTaskDyn.getLong("id"));
    }

    @Override
    public void generateFileDeleteJob(List<Long> taskIdList) {
        // A null or empty list does nothing and saves nothing.
        if (CollectionUtils.isEmpty(taskIdList)) {
            return;
        }
        DynamicObject[] taskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", taskIdList)});
        // Only records that were actually loaded get a job, so ids with no matching record are
        // skipped without error.
        for (DynamicObject taskDyn : taskDynArr) {
            String taskId = FileImportTaskHandleUtils.generateFileDeleteJob(taskDyn.getLong("id"));
            // The job id and EXECUTING status are set in memory first and only stored by the
            // single save after the loop.
            taskDyn.set("taskid", taskId);
            taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.EXECUTING.getStatus());
        }
        fileImportTaskEntityService.save(taskDynArr);
    }
}
