/*
 * Declares the task workflow for attachment import. It reads a main task's sub-tasks, lists valid
 * tasks page by page under a filter, and looks up one valid task by ID. It also runs import or
 * delete sub-tasks from an execute bean, each returning per-sub-task results. Further operations
 * continue a task, report a task's completion progress, generate and run a task from its object,
 * process a config's unzipped files against the temp-table matches, and migrate all source files.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;

/**
 * 文件导入——任务领域层
 */
public interface IFileImportTaskDomainService {
    /**
     * 根据任务id，获取子任务的集合
     *
     * @param mainTaskId 主任务id
     * @return 子任务集合
     */
    DynamicObject[] getSubTasksByTaskId(long mainTaskId);

    /**
     * 获取所有有效的任务信息
     *
     * @param initFilter 查询条件
     * @param pageIndex  当前分页的下标
     * @param pageSize   当前分页的最大值
     * @return POJO：FileImportTaskData 封装返回的数据
     */
    FileImportTaskData getAllValidTaskInfoList(QFilter initFilter, int pageIndex, int pageSize);

    /**
     * 根据任务ID，获取有效的任务信息
     *
     * @param taskId 任务ID
     * @return 任务信息
     */
    FileImportTaskBean getValidTaskInfoById(long taskId);

    /**
     * 执行文件导入的业务逻辑
     *
     * @param fileImportSubTaskExecuteBean 执行文件导入子任务的实体类
     * @return 执行子任务的信息集合
     */
    List<FileImportSubTaskResultBean> executeFileImportTask(FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean);

    /**
     * 执行文件删除的业务逻辑
     *
     * @param fileImportSubTaskExecuteBean 执行文件导入子任务的实体类
     * @return 执行子任务的信息集合
     */
    List<FileImportSubTaskResultBean> executeFileDeleteTask(FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean);

    /**
     * 继续执行任务
     *
     * @param taskId 任务ID
     */
    void continueTask(long taskId);

    /**
     * 获取任务的完成进度
     *
     * @param taskDyn 任务
     * @return int 任务的完成进度
     */
    int getTaskCompletionProgress(DynamicObject taskDyn);

    /**
     * 生成并执行任务
     *
     * @param taskInfo 任务信息
     */
    void genExecuteTask(DynamicObject taskInfo);

    /**
     * 文件导入任务处理
     *
     * @param targetConfigId              配置ID
     * @param mainTaskId                  主任务
     * @param unZipFileList               附件导入的文件列表
     * @param fileImportExcelTempBeanList 文件导入临时表缓存(匹配文件)
     */
    void fileImportTaskProcessing(Long targetConfigId, Long mainTaskId, List<FileImportAttachmentInfo> unZipFileList, List<FileImportExcelTempBean> fileImportExcelTempBeanList);

    /**
     * Takes no arguments and returns nothing, so the source files to migrate must be found by the
     * implementation itself.
     */
    void migrationAllSourceFile();

}
