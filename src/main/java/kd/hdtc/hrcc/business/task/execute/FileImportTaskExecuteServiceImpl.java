/*
 * Runs an import task end to end. It loads the task's sub-tasks, keeps those still waiting, loads
 * their shared configuration, and builds the file info each sub-task needs: straight from the
 * sub-task when the configured source is file import, otherwise from migration data records. The
 * inherited batch runner then executes the sub-tasks through batchExecuteBizSubTask, which calls
 * the domain import routine and then any per-row end plugins named on the sub-tasks, grouped by
 * class and invoked by reflection in batches of 1000. Local files are removed after both success
 * and failure, and failures are stored on the task together with the trace id before being
 * rethrown.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * 文件导入类
 */
public class FileImportTaskExecuteServiceImpl extends FileImportTaskAbstractTask {

    private static Log LOG = LogFactory.getLog(FileImportTaskExecuteServiceImpl.class);

    private IFileImportConfigDomainService fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Start time for the cost figure logged at the end; the log runs only when the method
        // reaches its last line.
        long startTime = System.currentTimeMillis();
        Long taskId = ConvertUtils.toLong(map.get("biz_task_id"));
        LOG.info("FileImportTaskExecuteServiceImpl execute start taskId:{}", taskId);
        //查询子任务
        DynamicObject[] subTaskArr = fileImportTaskDomainService.getSubTasksByTaskId(taskId);
        // Captured before the try so the error message can still name the request.
        String traceId = RequestContext.get().getTraceId();
        // These are declared outside the try so the catch block can use whatever was loaded; a
        // config that is still null makes the file cleanup return without deleting anything.
        Map<Long, DynamicObject> migrationDataDynMap = null;
        List<DynamicObject> canExecuteSubDynList = null;
        FileImportConfigBo fileImportConfigBo = null;
        try {
            //过滤出子任务状态是：待执行的
            canExecuteSubDynList = getCanExecute(subTaskArr, FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
            // When nothing is pending, saveTaskComplete may mark the main task complete; it
            // changes the status only when the task has no sub-tasks at all.
            if (CollectionUtils.isEmpty(canExecuteSubDynList)) {
                saveTaskComplete(taskId, subTaskArr);
                return;
            }
            // Only the first pending sub-task's config id is read; get() cannot fail because the
            // list is non-empty.
            Long confId = canExecuteSubDynList.stream().map(dyn -> (dyn.getLong("scene.config.id"))).findFirst().get();
            fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(confId);
            // A missing config ends the run early, before any result handling or file cleanup
            // runs.
            if (fileImportConfigBo == null) {
                LOG.info("FileImportTaskExecuteServiceImpl.execute,fileImportConfigBo,is,null,confId={}", confId);
                return;
            }
            migrationDataDynMap = getMigrationDataDynMap(canExecuteSubDynList, fileImportConfigBo);

            //获取需要处理的文件
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList = buildFileImportFileFieldInfoBo(canExecuteSubDynList, fileImportConfigBo, migrationDataDynMap);

            //批量执行子任务
            List<Future<List<FileImportSubTaskResultBean>>> futureList = batchExecuteTask(canExecuteSubDynList, fileImportConfigBo, fileFieldInfoBoList, FileImportTaskTypeEnum.IMPORT.getType());
            //批量执行结果处理
            afterHandleTask(taskId, futureList, migrationDataDynMap, FileImportTaskTypeEnum.IMPORT.getType());

            //删除文件
            deleteAllFileBySubTask(subTaskArr, fileImportConfigBo);

        } catch (Throwable exception) {
            // The trace id is prefixed so the stored error can be matched to the request.
            String errMsg = "traceId:" + traceId + "," + ThrowableUtils.toString(exception);
            saveTaskErrInfo(taskId, migrationDataDynMap, errMsg);
            //删除文件
            deleteAllFileBySubTask(subTaskArr, fileImportConfigBo);
            // Rethrown with the 501 response code, carrying the same message that was saved on the
            // task.
            throw new HDTCBizException(
                    new ErrorCode(EnumResponseCode.FAIL_501.getCode(), errMsg));
        }
        LOG.info("FileImportTaskExecuteServiceImpl,end,taskId={},cost={}ms", taskId, (System.currentTimeMillis() - startTime));
    }

    /**
     * 创建文件信息
     */
    private List<FileImportFileFieldInfoBo> buildFileImportFileFieldInfoBo(List<DynamicObject> canExecuteSubDynList, FileImportConfigBo fileImportConfigBo, Map<Long, DynamicObject> migrationDataDynMap) {
        //存放文件信息
        List<FileImportFileFieldInfoBo> fileFieldInfoBoList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(canExecuteSubDynList)) {
            return fileFieldInfoBoList;
        }
        // Only the first sub-task's task.tasktype is checked; any type other than import yields an
        // empty list, so no file info reaches the batch runner.
        DynamicObject firstSubTaskDyn = canExecuteSubDynList.get(0);
        List<String> fileIdList = canExecuteSubDynList.stream().map(dyn -> dyn.getString("fileid")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(fileIdList) || !StringUtils.equals(FileImportTaskTypeEnum.IMPORT.getType(), firstSubTaskDyn.getString("task.tasktype"))) {
            return fileFieldInfoBoList;
        }
        //子任务场景Map
        Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportConfigBo.getFileImportSubSceneList().stream().collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));

        //文件导入
        if (StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue())) {
            for (DynamicObject subTaskDyn : canExecuteSubDynList) {
                FileImportFileFieldInfoBo fileFieldInfoBo = FileImportCommonUtils.getFileFieldInfoBoBySubTask(subTaskDyn,
                        fileImportConfigBo, subSceneBoMap.get(subTaskDyn.getLong("scene.id")), FileImportTaskTypeEnum.DELETE.getType(), subTaskDyn.get("datapkid"));
                fileFieldInfoBoList.add(fileFieldInfoBo);
            }
        }
        //非文件导入
        else {
            // 迁移的文件信息
            buildMigrationFileInfo(canExecuteSubDynList, fileImportConfigBo, migrationDataDynMap, subSceneBoMap, fileFieldInfoBoList);
        }
        return fileFieldInfoBoList;
    }

    /**
     * Appends one entry per sub-task that has file info, built from the config number, the app id
     * of the sub-task's entity type, entitynumber, datapkid and scene id. Sub-tasks with no file
     * info are skipped, so the list can end up shorter than the sub-task list.
     */
    private void buildMigrationFileInfo(List<DynamicObject> canExecuteSubDynList, FileImportConfigBo fileImportConfigBo, Map<Long, DynamicObject> migrationDataDynMap, Map<Long, FileImportSubSceneBo> subSceneBoMap, List<FileImportFileFieldInfoBo> fileFieldInfoBoList) {
        for (DynamicObject subTaskDyn : canExecuteSubDynList) {
            String entityNumber = subTaskDyn.getString("entitynumber");
            // The sub-task's entity type must be a BasedataEntityType, or the cast throws.
            BasedataEntityType dataEntityType = (BasedataEntityType) subTaskDyn.getDataEntityType();
            FileImportFileFieldInfoBo fileFieldInfoBo = new FileImportFileFieldInfoBo(fileImportConfigBo.getConfigNumber(), dataEntityType.getAppId(), entityNumber, subTaskDyn.getLong("datapkid"), subTaskDyn.getLong("scene.id"));
            // Migration records are looked up by the sub-task's own id.
            FileImportFileFieldInfoBo.FileInfo fileInfo = FileImportCommonUtils.buildFileInfo(fileImportConfigBo, migrationDataDynMap.get(subTaskDyn.getLong("id")), subSceneBoMap.get(subTaskDyn.getLong("scene.id")));
            if (fileInfo == null) {
                continue;
            }
            fileFieldInfoBo.setFiledNumber(subTaskDyn.getString("filednumber"));
            fileFieldInfoBo.getFileInfoList().add(fileInfo);
            fileFieldInfoBoList.add(fileFieldInfoBo);
        }
    }

    /**
     * Acts only when the task has no sub-tasks at all: it loads the main task by id, takes the
     * first row, and marks it complete only if its failure entries are non-empty. Otherwise it
     * saves nothing.
     */
    private void saveTaskComplete(Long taskId, DynamicObject[] subTaskArr) {
        // 没有子任务时，存在失败记录的主任务状态设置为：已完成
        if (ObjectUtils.isEmpty(subTaskArr)) {
            DynamicObject[] taskDynArr = fileImportTaskOpEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", taskId)});
            DynamicObject taskDyn = taskDynArr[0];
            //失败分录
            DynamicObjectCollection failDynCol = taskDyn.getDynamicObjectCollection("failentryentity");
            if (CollectionUtils.isEmpty(failDynCol)) {
                return;
            }
            taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.COMPLETE.getStatus());
            fileImportTaskOpEntityService.save(taskDyn);
        }
    }

    /**
     * Skips cleanup unless there are sub-tasks, a config, and a file import source. It then
     * deletes each sub-task's local directory, found from the config number, zip name and task id.
     * A failure is only logged and ends the loop, leaving later sub-tasks' files in place.
     */
    private void deleteAllFileBySubTask(DynamicObject[] subTaskArr, FileImportConfigBo fileImportConfigBo) {
        if (subTaskArr == null || fileImportConfigBo == null || !StringUtils.equals(FileImportSourceEnum.FILE_IMPORT.getValue(), fileImportConfigBo.getImportSource())) {
            return;
        }
        try {
            for (DynamicObject subTaskDyn : subTaskArr) {
                FileImportUtils.deleteLocalDirFile(subTaskDyn.getString("scene.config.number"), subTaskDyn.getString("zipname"), subTaskDyn.get("task.id"));
            }
        } catch (Exception exception) {
            LOG.error("FileImportTaskExecuteServiceImpl.deleteAllFileBySubTask is exception." + exception);
        }
    }


    @Override
    List<FileImportSubTaskResultBean> batchExecuteBizSubTask(FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
        List<FileImportSubTaskResultBean> resultBeanList = fileImportTaskDomainService.executeFileImportTask(fileImportSubTaskExecuteBean);
        //逐条处理的业务后置插件
        executeEndService(fileImportSubTaskExecuteBean.getSubTaskList(), resultBeanList);
        return resultBeanList;
    }

    /**
     * Groups the batch's sub-tasks by their singleplugin class name, skipping rows without one.
     * Each class that implements the end-task interface is then invoked with the sub-tasks and
     * their matching results.
     */
    private void executeEndService(List<DynamicObject> bizTaskDynList, List<FileImportSubTaskResultBean> resultBeanList) {
        if (CollectionUtils.isEmpty(bizTaskDynList) || CollectionUtils.isEmpty(resultBeanList)) {
            return;
        }
        //一个业务子任务对应一个结果，一对一
        Map<String, List<DynamicObject>> pluginDynListMap = new HashMap<>(10);
        for (DynamicObject bizTaskDyn : bizTaskDynList) {
            String pluginClass = bizTaskDyn.getString("singleplugin");
            if (StringUtils.isEmpty(pluginClass)) {
                continue;
            }
            pluginDynListMap.putIfAbsent(pluginClass, new ArrayList<>(10));
            pluginDynListMap.get(pluginClass).add(bizTaskDyn);
        }
        if (ObjectUtils.isEmpty(pluginDynListMap)) {
            return;
        }

        // 结果Map
        Map<Long, FileImportSubTaskResultBean> subTaskResultMap = resultBeanList.stream().collect(Collectors.toMap(FileImportSubTaskResultBean::getSubTaskId, bo -> bo));
        // 插件接口
        Class<IFileImportExecuteSubTaskEndSingleService> serviceInterface = IFileImportExecuteSubTaskEndSingleService.class;
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = pluginDynListMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> pluginEntry = iterator.next();
            String pluginClassStr = pluginEntry.getKey();
            // A class that cannot be resolved, or does not implement the interface, is skipped
            // without an error.
            Class<?> pluginClass = FileImportCommonUtils.getClassByFullPath(pluginClassStr);
            // 判断是否继承子任务后置处理接口
            if (pluginClass == null || !serviceInterface.isAssignableFrom(pluginClass)) {
                continue;
            }
            List<DynamicObject> subTaskDynList = pluginEntry.getValue();
            // 每批1000条分批执行插件
            int totalPages = (subTaskDynList.size() + 1000 - 1) / 1000;
            for (int i = 0; i < totalPages; i++) {
                int fromIndex = i * 1000;
                int toIndex = Math.min(fromIndex + 1000, subTaskDynList.size());
                List<DynamicObject> batchSubTaskList = subTaskDynList.subList(fromIndex, toIndex);
                List<FileImportSubTaskResultBean> taskResultBeanList = new ArrayList<>(10);
                // The result list lines up by position with the batch; a sub-task with no result
                // adds a null in its place.
                batchSubTaskList.forEach(dyn -> taskResultBeanList.add(subTaskResultMap.get(dyn.getLong("id"))));
                Object instance;
                try {
                    // A new plugin instance is created for every batch, so the class needs an
                    // accessible no-argument constructor and a public executeEndTask(List, List).
                    instance = pluginClass.newInstance();
                    Method method = pluginClass.getMethod("executeEndTask", List.class, List.class);
                    method.invoke(instance, batchSubTaskList, taskResultBeanList);
                } catch (Exception e) {
                    LOG.error("executeServicePlugin error plugin:{}", pluginClassStr);
                    LOG.error("executeServicePlugin error", e);
                    throw new HDTCBizException(ThrowableUtils.toString(e));
                }
            }
        }
    }
}
