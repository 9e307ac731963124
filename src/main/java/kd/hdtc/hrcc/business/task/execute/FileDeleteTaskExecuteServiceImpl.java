/*
 * Runs a delete task: it reads the task id from the parameter map, keeps only the sub-tasks whose
 * files were imported successfully, and loads the import configuration from the first of them. It
 * then builds file field info for each of those sub-tasks and hands everything to the inherited
 * batch runner with the delete task type. The runner calls back into batchExecuteBizSubTask for
 * each batch, which delegates to the domain delete routine, and afterHandleTask records the
 * results. Any failure is logged, written to the task as error information and rethrown as a
 * business exception.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * 文件行数据删除类
 */
public class FileDeleteTaskExecuteServiceImpl extends FileImportTaskAbstractTask {

    private static Log LOG = LogFactory.getLog(FileDeleteTaskExecuteServiceImpl.class);

    private IFileImportConfigDomainService fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The parameter map must carry the task id under biz_task_id.
        Long taskId = ConvertUtils.toLong(map.get("biz_task_id"));
        LOG.info("FileDeleteTaskExecuteServiceImpl execute start taskId:{}", taskId);

        //查询子任务
        DynamicObject[] subTaskDynArr = fileImportTaskDomainService.getSubTasksByTaskId(taskId);
        //过滤出子任务状态是：导入成功的
        List<DynamicObject> canExecuteSubTaskDynList = getCanExecute(subTaskDynArr, FileImportSubTaskDealStatusEnum.SUCCESS.getStatus());
        // Declared outside the try so the catch block can pass whatever migration data was loaded,
        // possibly still null, to saveTaskErrInfo.
        Map<Long, DynamicObject> migrationDataDynMap = null;

        try {
            // With no imported sub-task the method returns without changing the task status.
            if (CollectionUtils.isEmpty(canExecuteSubTaskDynList)) {
                return;
            }
            // All imported sub-tasks are treated as sharing one configuration, so only the first
            // one's scene.config.id is read; get() cannot fail here because the list was checked
            // to be non-empty.
            Long confId = canExecuteSubTaskDynList.stream().map(dyn -> (dyn.getLong("scene.config.id"))).findFirst().get();
            FileImportConfigBo fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(confId);

            // Loaded before execution so both afterHandleTask and the error path can use it.
            migrationDataDynMap = getMigrationDataDynMap(canExecuteSubTaskDynList, fileImportConfigBo);

            List<FileImportFileFieldInfoBo> fileFieldInfoBoList = getFileFieldInfoBoList(canExecuteSubTaskDynList, fileImportConfigBo);

            //批量执行子任务
            List<Future<List<FileImportSubTaskResultBean>>> futureList = batchExecuteTask(canExecuteSubTaskDynList, fileImportConfigBo, fileFieldInfoBoList, FileImportTaskTypeEnum.DELETE.getType());
            //批量执行结果处理
            afterHandleTask(taskId, futureList, migrationDataDynMap, FileImportTaskTypeEnum.DELETE.getType());

        } catch (Exception exception) {
            LOG.error("executeTask is exception.", exception);
            saveTaskErrInfo(taskId, migrationDataDynMap, ThrowableUtils.toString(exception));
            // Rethrowing after the error is saved lets the caller see the failure as well.
            throw new HDTCBizException(ThrowableUtils.toString(exception));
        }
    }

    /**
     * Builds one file field info per imported sub-task, in the same order, matching each sub-task
     * to its sub-scene by scene.id; a scene id missing from the config passes null to the utility.
     */
    private List<FileImportFileFieldInfoBo> getFileFieldInfoBoList(List<DynamicObject> canExecuteSubTaskDynList, FileImportConfigBo fileImportConfigBo) {
        //子场景Map
        Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportConfigBo.getFileImportSubSceneList().stream().collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));
        List<FileImportFileFieldInfoBo> fileFieldInfoBoList = new ArrayList<>(10);
        for (DynamicObject subTaskDyn : canExecuteSubTaskDynList) {
            FileImportFileFieldInfoBo fileFieldInfoBo = FileImportCommonUtils.getFileFieldInfoBoBySubTask(subTaskDyn, fileImportConfigBo, subSceneBoMap.get(subTaskDyn.getLong("scene.id")), FileImportTaskTypeEnum.DELETE.getType(), subTaskDyn.get("datapkid"));
            fileFieldInfoBoList.add(fileFieldInfoBo);
        }
        return fileFieldInfoBoList;
    }


    @Override
    List<FileImportSubTaskResultBean> batchExecuteBizSubTask(FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
        // Called by the inherited batch runner for each batch; unlike the import path, no per-row
        // end plugins run here.
        return fileImportTaskDomainService.executeFileDeleteTask(fileImportSubTaskExecuteBean);
    }

}
