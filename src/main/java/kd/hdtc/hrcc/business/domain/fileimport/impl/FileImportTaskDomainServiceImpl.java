/*
 * Manages file-import tasks. Each task record holds a success entry collection with one row per
 * file sub-task, and a fail entry collection with one row per validation failure. The read paths
 * load one task or a page of tasks, work out progress and counts from those entries, and then
 * apply the scheduler's TaskInfo status and failure reason on top. fileImportTaskProcessing builds
 * a preview from uploaded attachments, validates it, uploads temp files, writes both entry
 * collections and saves; genExecuteTask then schedules a job and marks the task executing.
 * Background jobs call executeFileImportTask or executeFileDeleteTask with a batch of sub-tasks,
 * and migration turns pending cache records into one task per entity and starts their jobs on a
 * single-thread pool.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportTaskHandleUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportGConfEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateFailDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateSuccessDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskHasFailEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.sdk.hdtc.hrcc.fileimport.model.FileInfo;
import kd.sdk.hdtc.hrcc.fileimport.service.IFileMigrationService;

/**
 * description: 文件导入 Task 相关的
 *
 */
public class FileImportTaskDomainServiceImpl implements IFileImportTaskDomainService {

    private static Log LOG = LogFactory.getLog(FileImportTaskDomainServiceImpl.class);

    /**
     * Each collaborator is looked up once from ServiceFactory when the instance is built, and
     * every method of this instance then shares it.
     */
    private IFileImportSubTaskEntityService fileImportSubTaskEntityService = ServiceFactory.getService(IFileImportSubTaskEntityService.class);
    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);
    private IFileImportConfigDomainService fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);
    private IFileImportConfigEntityService fileImportConfigEntityService = ServiceFactory.getService(IFileImportConfigEntityService.class);
    private IFileImportFileOpApplicationService fileImportFileOpApplicationService = ServiceFactory.getService(IFileImportFileOpApplicationService.class);
    private IFileImportGConfEntityService fileImportGConfEntityService  = ServiceFactory.getService(IFileImportGConfEntityService.class);
    private IFileImportCacheTEntityService fileImportCacheTEntityService  = ServiceFactory.getService(IFileImportCacheTEntityService.class);
    private IFileImportMigrationDomainService fileImportMigrationDomainService  = ServiceFactory.getService(IFileImportMigrationDomainService.class);

    /**
     * Column list for sub-task queries in getSubTasksByTaskId. The returned objects carry only
     * these properties, so any new field a caller reads from a sub-task must be added here.
     */
    private static final String SUB_SELECT_PROPS = "id,dealstatus,tmpurl,fieldtype,datapkid,"
        + "filednumber,zipname,zipurl,filename,scene,entitynumber,task,task.id,task.tasktype,executetime,singleplugin,msg,msg_tag,fileid,successrownum,fileuid,size,showvalue,showvalue_tag";
    /**
     * Shared by the list, detail and continueTask queries. It includes the entry collections and
     * filecount so that progress, success and fail counts can be computed without a second query.
     */
    private static final String SELECT_PROPS = "id,number,name,creator.name,modifier.name,createtime,modifytime,config,config.name,config.businessdomain.name,"
        + "taskstatus,taskid,tasktype,failentryentity,failentryentity.failtype,successentryentity.dealstatus,"
        + "hasfaildata,errorlog,errorlog_tag,filecount";
    private static final String TASK = "task";
    private static final String TASK_STATUS = "taskstatus";
    /**
     * Passed as executeType to batchExecuteSubTaskByFileType. The import value runs plugin upload,
     * remote upload, unbind, bind and file-id copy, while the delete value runs only the unbind
     * step.
     */
    private static final String FILE_IMPORT_TYPE = "import";
    private static final String FILE_DELETE_TYPE = "delete";

    @Override
    public DynamicObject[] getSubTasksByTaskId(long bizTaskId) {
        // Matches sub-task records whose task reference equals the business task id, not the
        // scheduler job id stored in taskid.
        return fileImportSubTaskEntityService.query(SUB_SELECT_PROPS,
            new QFilter[] {new QFilter(TASK, "=", bizTaskId)});
    }

    @Override
    public FileImportTaskData getAllValidTaskInfoList(QFilter initFilter, int pageIndex, int pageSize) {

        // Only tasks in these five statuses are counted or listed; a task in any other status
        // never appears on the page.
        ImmutableList<String> validStatusList = ImmutableList.of(FileImportTaskDealStatusEnum.EXECUTING.getStatus(),
            FileImportTaskDealStatusEnum.COMPLETE.getStatus(),FileImportTaskDealStatusEnum.ABORTED.getStatus(),
            FileImportTaskDealStatusEnum.FAIL.getStatus(), FileImportTaskDealStatusEnum.VALIDATA.getStatus());
        QFilter statusFilter = new QFilter(TASK_STATUS, "in", validStatusList);
        if (initFilter != null) {
            statusFilter.and(initFilter);
        }
        // Counting first lets an empty result return early without running the page query or
        // calling the scheduler.
        int count = fileImportTaskEntityService.count(new QFilter[] {statusFilter});
        FileImportTaskData fileImportTaskData = new FileImportTaskData();

        fileImportTaskData.setPageSize(pageSize);
        fileImportTaskData.setPageIndex(pageIndex);
        fileImportTaskData.setTotal(0);

        // With no match, the returned data carries only page size, page index and a total of 0. No
        // task list is set and initEnumField is not called on this path.
        if (count <= 0) {
            return fileImportTaskData;
        }
        fileImportTaskData.setTotal(count);
        // Rows come back newest-modified first. pageIndex and pageSize are passed straight
        // through, so their base and range follow the entity service's paging rules.
        DynamicObject[] taskArr = fileImportTaskEntityService.queryPageCollection(SELECT_PROPS, new QFilter[] {statusFilter}, "modifytime desc", pageIndex, pageSize);
        List<FileImportTaskBean> resultList = Lists.newArrayListWithExpectedSize(taskArr.length);

        Arrays.stream(taskArr).forEach(data -> {
            FileImportTaskBean fileImportTaskBean = new FileImportTaskBean();
            fileImportTaskBean.setId(data.getLong("id"));
            fileImportTaskBean.setIdStr(data.getString("id"));
            fileImportTaskBean.setTaskName(data.getString("name"));
            fileImportTaskBean.setTaskNumber(data.getString("number"));
            fileImportTaskBean.setConfigName(data.getString("config.name"));
            fileImportTaskBean.setTaskId(data.getString("taskid"));
            fileImportTaskBean.setTaskStatus(data.getString(TASK_STATUS));
            fileImportTaskBean.setModifyTime(data.getDate("modifytime"));
            fileImportTaskBean.setCreatorName(data.getString("creator.name"));
            DynamicObject sceneDyn = data.getDynamicObject("config");
            // A task without a config gets an empty business-domain name instead of failing on the
            // null reference.
            fileImportTaskBean.setBusiness(sceneDyn != null ? sceneDyn.getString("businessdomain.name") : "");
            // A tasktype code that the enum does not recognise leaves taskType unset on the bean
            // rather than storing the raw code.
            FileImportTaskTypeEnum taskType = FileImportTaskTypeEnum.getByType(data.getString("tasktype"));
            if (taskType != null) {
                fileImportTaskBean.setTaskType(taskType.getName());
            }
            fileImportTaskBean.setHasFailData(data.getBoolean("hasfaildata") ? FileImportTaskHasFailEnum.YES.getName() : FileImportTaskHasFailEnum.NO.getName());
            // The fail count is every fail entry whatever its type, while the success count below
            // keeps only success entries whose dealstatus equals SUCCESS.
            fileImportTaskBean.setFailNum(getDynColSize(data.getDynamicObjectCollection("failentryentity")));
            fileImportTaskBean.setTaskProcess(getTaskCompletionProgress(data));
            fileImportTaskBean.setSuccessNum(getSuccessDetailDynList(data.getDynamicObjectCollection("successentryentity")).size());
            fileImportTaskBean.setFailureReason(DynamicObjectUtils.getBigText(data, "errorlog"));
            resultList.add(fileImportTaskBean);
        });

        // Scheduler ids come only from the current page and are fetched with one batched queryTask
        // call, so the cost grows with pageSize, not with the total.
        List<String> taskIdList = resultList.stream().map(FileImportTaskBean::getTaskId).collect(Collectors.toList());
        LOG.info("getAllValidTaskInfoList select bos task start taskIdList:{}", taskIdList);
        List<TaskInfo> taskInfoList = ScheduleServiceHelper.queryTask(taskIdList);
        if (CollectionUtils.isNotEmpty(taskInfoList)) {
            // Entries that are null or have no id are skipped. If the scheduler returns the same
            // id twice, the merge function keeps the later TaskInfo instead of throwing on the
            // duplicate key.
            Map<String, TaskInfo> bosTaskMap = taskInfoList.stream()
                .filter(data -> data != null && data.getId() != null)
                .collect(Collectors.toMap(TaskInfo::getId, data -> data, (v1, v2) -> v2));
            resultList.stream().forEach(fileImportTaskBean -> {
                TaskInfo taskInfo = bosTaskMap.get(fileImportTaskBean.getTaskId());
                if (taskInfo != null) {
                    // The scheduler's failure reason replaces the stored errorlog text only when
                    // the stored status is FAIL or ABORTED and the reason is non-empty. Otherwise
                    // the big-text errorlog read earlier stays.
                    if ((StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(),
                        fileImportTaskBean.getTaskStatus())
                        || StringUtils.equals(FileImportTaskDealStatusEnum.ABORTED.getStatus(),
                            fileImportTaskBean.getTaskStatus()))
                        && StringUtils.isNotEmpty(taskInfo.getFailureReason())) {
                        fileImportTaskBean.setFailureReason(taskInfo.getFailureReason());
                    }
                    // A scheduler status of ABORTED overrides whatever status the record holds,
                    // including EXECUTING. This changes only the returned bean; the stored record
                    // is not updated here.
                    if (StringUtils.equals("ABORTED", taskInfo.getStatus())) {
                        fileImportTaskBean.setTaskStatus(FileImportTaskDealStatusEnum.ABORTED.getStatus());
                    }
                }
                // The display name falls back to the raw status code when the enum has no match.
                // When the scheduler returned no tasks at all, this loop is skipped and no status
                // name is set.
                FileImportTaskDealStatusEnum taskStatusEnum =
                    FileImportTaskDealStatusEnum.getByStatus(fileImportTaskBean.getTaskStatus());
                fileImportTaskBean
                    .setTaskStatusName(taskStatusEnum == null ? fileImportTaskBean.getTaskStatus() : taskStatusEnum.getName());
            });
            LOG.info("getAllValidTaskInfoList select bos task end taskIdList.size:{}", taskIdList.size());
        }

        fileImportTaskData.setTaskList(resultList);
        fileImportTaskData.initEnumField();
        return fileImportTaskData;
    }

    /**
     * 根据业务任务 id 获取任务信息，并补充调度任务的状态和错误信息
     */
    @Override
    public FileImportTaskBean getValidTaskInfoById(long bizTaskId) {
        // Returns null when no task has this id, so callers must handle the missing case.
        DynamicObject task = fileImportTaskEntityService.queryOne(SELECT_PROPS, new QFilter[] {new QFilter("id", "=", bizTaskId)});
        if (task == null) {
            return null;
        }
        FileImportTaskBean fileImportTaskBean = new FileImportTaskBean();
        fileImportTaskBean.setId(task.getLong("id"));
        fileImportTaskBean.setIdStr(task.getString("id"));
        fileImportTaskBean.setConfigName(task.getString("config.name"));
        fileImportTaskBean.setTaskId(task.getString("taskid"));
        fileImportTaskBean.setTaskStatus(task.getString(TASK_STATUS));
        fileImportTaskBean.setCreateTime(task.getDate("createtime"));
        fileImportTaskBean.setCreatorName(task.getString("creator.name"));
        fileImportTaskBean.setTaskType(task.getString("tasktype"));
        DynamicObjectCollection failEntryEntity = task.getDynamicObjectCollection("failentryentity");
        // A null fail collection counts as zero failures.
        fileImportTaskBean.setFailNum(failEntryEntity == null ? 0 : failEntryEntity.size());
        fileImportTaskBean.setFailureReason(DynamicObjectUtils.getBigText(task, "errorlog"));

        DynamicObjectCollection successEntryEntityDynCol = task.getDynamicObjectCollection("successentryentity");
        // Progress here differs from getTaskCompletionProgress: SUCCESS plus FAIL entries are
        // divided by the entry count, not by filecount. For example, 8 entries with 3 SUCCESS and
        // 1 FAIL give floor(400 / 8) = 50. With no entries, progress and successNum stay unset and
        // the division never runs.
        if (CollectionUtils.isNotEmpty(successEntryEntityDynCol)) {
            long successNum =
                successEntryEntityDynCol.stream()
                    .filter(data -> StringUtils.equals(data.getString("dealstatus"),
                        FileImportSubTaskDealStatusEnum.SUCCESS.getStatus()))
                    .count();
            long failNum =
                successEntryEntityDynCol.stream()
                    .filter(data -> StringUtils.equals(data.getString("dealstatus"),
                        FileImportSubTaskDealStatusEnum.FAIL.getStatus()))
                    .count();
            fileImportTaskBean.setTaskProcess((int)Math.floor(
                (successNum + failNum) * 100.0 / successEntryEntityDynCol.size()));
            fileImportTaskBean.setSuccessNum(successNum);
        }

        LOG.info("getValidTaskInfoById select bos task start taskId:{}", fileImportTaskBean.getTaskId());
        // A single scheduler lookup by the stored taskid. When it returns null, the status name is
        // never set and the stored status and errorlog are returned as they are.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(fileImportTaskBean.getTaskId());
        if (taskInfo != null) {
            LOG.info("getAllValidTaskInfoList select bos task end taskId:{},taskStatus:{},failureReason", fileImportTaskBean.getTaskId(), taskInfo.getStatus(), taskInfo.getFailureReason());
            // Applies the same override rules as the list view: the failure reason is used only
            // for FAIL or ABORTED tasks, and a scheduler ABORTED status always wins.
            if ((StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(),
                    fileImportTaskBean.getTaskStatus())
                    || StringUtils.equals(FileImportTaskDealStatusEnum.ABORTED.getStatus(),
                    fileImportTaskBean.getTaskStatus())) && StringUtils.isNotEmpty(taskInfo.getFailureReason())) {
                fileImportTaskBean.setFailureReason(taskInfo.getFailureReason());
            }

            if (StringUtils.equals("ABORTED", taskInfo.getStatus())) {
                fileImportTaskBean.setTaskStatus(FileImportTaskDealStatusEnum.ABORTED.getStatus());
            }

            FileImportTaskDealStatusEnum taskStatusEnum =
                    FileImportTaskDealStatusEnum.getByStatus(fileImportTaskBean.getTaskStatus());
            fileImportTaskBean
                    .setTaskStatusName(taskStatusEnum == null ? fileImportTaskBean.getTaskStatus() : taskStatusEnum.getName());
        } else {
            LOG.info("getAllValidTaskInfoList select bos task end task is null taskId:{}", fileImportTaskBean.getTaskId());
        }
        return fileImportTaskBean;
    }

    /**
     * ------------------ 执行文件导入 task 后台任务 start ---------------
     */
    @Override
    public List<FileImportSubTaskResultBean> executeFileImportTask(
        FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
        // A null bean or an empty sub-task list returns an empty result without resolving any deal
        // service.
        if (fileImportSubTaskExecuteBean == null
            || CollectionUtils.isEmpty(fileImportSubTaskExecuteBean.getSubTaskList())) {
            return new ArrayList<>();
        }
        return batchExecuteSubTaskByFileType(fileImportSubTaskExecuteBean, FILE_IMPORT_TYPE);
    }

    @Override
    public List<FileImportSubTaskResultBean> executeFileDeleteTask(
            FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
        // Only the sub-task list is checked here, so the bean itself must not be null when this
        // method is called.
        if (CollectionUtils.isEmpty(fileImportSubTaskExecuteBean.getSubTaskList())) {
            return new ArrayList<>();
        }
        return batchExecuteSubTaskByFileType(fileImportSubTaskExecuteBean, FILE_DELETE_TYPE);
    }

    private List<FileImportSubTaskResultBean> batchExecuteSubTaskByFileType(
        FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean, String executeType) {
        //【开发者】按照文件类型进行处理，拿到文件类型 => 进入相应的 FileDealService 进行处理
        if (fileImportSubTaskExecuteBean == null
            || CollectionUtils.isEmpty(fileImportSubTaskExecuteBean.getSubTaskList())) {
            return new ArrayList<>();
        }
        // The whole batch goes to the deal service chosen by the first sub-task's fieldtype.
        // Callers must therefore group sub-tasks by field type before handing them over.
        List<DynamicObject> subTaskList = fileImportSubTaskExecuteBean.getSubTaskList();
        LOG.info("batchExecuteSubTaskByFileType,executeType={},subTaskList.size={}", executeType, subTaskList.size());
        long startTime = System.currentTimeMillis();
        String fileType = subTaskList.get(0).getString("fieldtype");
        FileImportConfigBo fileImportConfigBo = fileImportSubTaskExecuteBean.getFileImportConfigBo();
        List<FileImportSubTaskResultBean> resultBeanList = new ArrayList<>(10);
        IFileFieldDealService fileFieldDealService =
            FileImportFieldDealServiceFactory.getServiceByType(FileFieldTypeEnum.getBizModelTypeByLevel(fileType));

        // 获取业务数据
        List<DynamicObject> bizDataDynList = fileImportSubTaskExecuteBean.getBizDataList();

        // FileImportSubTaskResultBean 初始化
        List<FileImportSubTaskResultBean> batchResultBeanList = new ArrayList<>(10);
        List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList =
            fileImportSubTaskExecuteBean.getFileImportFileFieldInfoBoList();
        // One result bean per sub-task is created up front, holding its entity number, id and
        // datapkid. Every deal-service step below receives the same list to record outcomes, and
        // that list is what is returned.
        subTaskList.forEach(subTaskDyn -> {
            batchResultBeanList.add(new FileImportSubTaskResultBean(subTaskDyn.getString("entitynumber"),
                subTaskDyn.getLong("id"), subTaskDyn.get("datapkid")));
        });
        if (StringUtils.equals(executeType, FILE_IMPORT_TYPE)) {
            // Runs before any upload or binding so that file ids returned by a configured
            // migration plugin are already on the field info objects that later steps read.
            handleCarryFileUrl(fileImportConfigBo, fileImportFileFieldInfoBoList);
            // 【开发者】手工文件导入 && excel 文件导入时 上传附件
            if (FileImportCommonUtils.isManualFileImport(fileImportConfigBo)) {
                long uploadStartTime = System.currentTimeMillis();
                Map<Object, FileImportFilePathBean> dataIdVsPathMap =
                        fileFieldDealService.uploadFileToRemote(fileImportConfigBo, fileImportFileFieldInfoBoList, batchResultBeanList);
                LOG.info("uploadFileToRemote,fileType={},fileImportFileFieldInfoBoList.size={},cost={}ms", fileType,
                        fileImportFileFieldInfoBoList.size(), System.currentTimeMillis() - uploadStartTime);
                fileFieldDealService.buildFileImportFileFieldInfoBo(fileImportFileFieldInfoBoList, bizDataDynList,
                        dataIdVsPathMap, fileImportConfigBo, batchResultBeanList);
            }
            // 去除附件【开发者插件】
            fileFieldDealService.unBingingAttachment(fileImportConfigBo, fileImportFileFieldInfoBoList, bizDataDynList,
                batchResultBeanList);
            // 绑定附件【开发者插件】
            fileFieldDealService.doBingingAttachment(fileImportFileFieldInfoBoList,bizDataDynList,batchResultBeanList);

            // 文件 id 设置到子任务中
            buildSubTaskFileId(subTaskList, fileImportFileFieldInfoBoList, fileImportConfigBo);
        } else {
            // 这里获取到了实体后，需要去除子文件【开发者插件】
            fileFieldDealService.unBingingAttachment(fileImportConfigBo, fileImportFileFieldInfoBoList, bizDataDynList,
                batchResultBeanList);
        }

        resultBeanList.addAll(batchResultBeanList);
        LOG.info("batchExecuteSubTaskByFileType,executeType={},fileType={},bizSubTaskList.size={},cost={}ms",
            executeType, fileType, subTaskList.size(), System.currentTimeMillis() - startTime);

        return resultBeanList;
    }

    /**
     * 通过配置的迁移插件上传文件，并回填 fileId
     * @param fileImportConfigBo
     * @param fileImportFileFieldInfoBoList
     */
    private void handleCarryFileUrl(FileImportConfigBo fileImportConfigBo,
        List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        // Does nothing when there is no field info or when the config is not an op-file import.
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)
            || !FileImportCommonUtils.isOpFile(fileImportConfigBo)) {
            return;
        }
        String handleClass = fileImportConfigBo.getHandleClass();
        // The plugin class is loaded by the full name held in the config's handle class. A class
        // that cannot be loaded, or that does not implement IFileMigrationService, makes the
        // method return without uploading anything.
        Class<?> pluginClass = FileImportCommonUtils.getClassByFullPath(handleClass);
        Class<IFileMigrationService> serviceInterface = IFileMigrationService.class;
        if (pluginClass == null || !serviceInterface.isAssignableFrom(pluginClass)) {
            return;
        }
        List<FileInfo> fileInfoList = new ArrayList<>(10);
        // key: fileUid,value:fileInfo
        Map<String, FileImportFileFieldInfoBo.FileInfo> fileInfoMap = new HashMap<>(16);
        // Builds two views of the same files: SDK FileInfo objects to send to the plugin, and a
        // map from fileUid back to the field info's own FileInfo, so that results can be matched
        // by uid.
        buildFileInfoBoMap(fileImportFileFieldInfoBoList, fileInfoList, fileInfoMap);
        try {
            // 1.类的反射实例化
            Object instance = pluginClass.newInstance();
            // 2.方法的反射
            LOG.info("file,upload,is,start,pluginClass={},fileInfoList.size={}", pluginClass, fileInfoList.size());
            long startTime = System.currentTimeMillis();
            // The plugin's upload(List) method is found by name and invoked reflectively. Each
            // returned FileInfo must carry a fileUid that was sent in, because its fileId is
            // written back through the uid map.
            List<FileInfo> uploadResultList = ((List<FileInfo>)pluginClass.getMethod("upload", List.class).invoke(instance, fileInfoList));
            LOG.info("file,upload,is,end,pluginClass={},fileInfoList.size={},cost={}ms", pluginClass,
                fileInfoList.size(), System.currentTimeMillis() - startTime);
            if (CollectionUtils.isEmpty(uploadResultList)) {
                return;
            }
            // 3.比对结果，塞入 fileId
            for (FileInfo fileInfo : uploadResultList) {
                FileImportFileFieldInfoBo.FileInfo fileImportInfo = fileInfoMap.get(fileInfo.getFileUid());
                fileImportInfo.setFileId(fileInfo.getFileId());
            }
        } catch (Exception e) {
            LOG.error("executeServicePlugin,error,plugin:{}", pluginClass.toString());
            LOG.error("executeServicePlugin,error", e);
            throw new HDTCBizException(ThrowableUtils.toString(e));
        }
    }

    private void buildFileInfoBoMap(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
        List<FileInfo> fileInfoList, Map<String, FileImportFileFieldInfoBo.FileInfo> fileInfoMap) {
        // Flattens every file of every field into one list. When two files share a fileUid, both
        // are sent, but the map keeps only the later one, so only that one receives the returned
        // fileId.
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
                FileInfo fileInfoParam =
                    new FileInfo(fileInfo.getFileName(), fileInfo.getFileId(), fileInfo.getFileUid(), fileInfo.getSize());
                fileInfoParam.setCreateMen(fileInfo.getCreateMen());
                fileInfoParam.setCreateTime(fileInfo.getCreateTime());
                fileInfoParam.setCreateName(fileInfo.getCreateName());
                fileInfoList.add(fileInfoParam);
                fileInfoMap.put(fileInfo.getFileUid(), fileInfo);
            }
        }
    }

    private void buildSubTaskFileId(List<DynamicObject> bizSubTaskList,
        List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, FileImportConfigBo fileImportConfigBo) {
        // Sub-tasks are indexed by id, keeping the first one if ids repeat. Every file's subTaskId
        // must match a sub-task in this batch.
        Map<Object, DynamicObject> subTaskMap = bizSubTaskList.stream()
            .collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn, (key1, key2) -> key1));
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
                DynamicObject subTaskDyn = subTaskMap.get(fileInfo.getSubTaskId());
                subTaskDyn.set("fileid", fileInfo.getFileId());
            }
        }
    }

    /**
     * ------------------ 执行文件导入 task 后台任务 end ---------------
     */

    /**
     * 继续执行任务
     */
    @Override
    public void continueTask(long taskId) {
        // Starts a new scheduler job for an existing business task and stores the new job id in
        // taskid. The task status and entries are left unchanged, and an unknown id does nothing.
        LOG.info("continueTask start  taskId:{}", taskId);
        DynamicObject task = fileImportTaskEntityService.queryOne(SELECT_PROPS, new QFilter[] {new QFilter("id", "=", taskId)});
        if (task == null) {
            return;
        }
        String bosTaskId = FileImportTaskHandleUtils.generateFileImportJob(taskId);
        task.set("taskid", bosTaskId);
        fileImportTaskEntityService.save(task);
    }

    /**
     * 计算任务完成进度
     */
    @Override
    public int getTaskCompletionProgress(DynamicObject taskDyn) {
        // Progress is (entries whose status is not UN_EXECUTE + fail entries) / filecount × 100,
        // truncated and capped at 100. For example, filecount 10 with 3 executed and 2 failed
        // gives 50, while 7 and 5 gives 120, which is capped to 100.
        DynamicObjectCollection successDynCol = taskDyn.getDynamicObjectCollection("successentryentity");
        List<DynamicObject> hadExecuteDynList = getHadExecuteDynList(successDynCol);

        int fileCount = taskDyn.getInt("filecount");
        // A filecount of zero returns 0 before the division.
        if (fileCount == 0) {
            return 0;
        }
        DynamicObjectCollection faiDynCol = taskDyn.getDynamicObjectCollection("failentryentity");
        double numerator = (double)hadExecuteDynList.size() + faiDynCol.size();
        int progress = (int)((numerator / fileCount) * 100);
        return Math.min(progress, 100);
    }

    /**
     * Null-safe size, so a task whose entry collection was not loaded reports zero rows.
     */
    private int getDynColSize(DynamicObjectCollection entryEntityCol) {
        if (entryEntityCol == null) {
            return 0;
        }
        return entryEntityCol.size();
    }

    /**
     * Keeps only entries whose dealstatus equals SUCCESS. A null collection gives an empty list,
     * so callers can always call size().
     */
    private List<DynamicObject> getSuccessDetailDynList(DynamicObjectCollection entryEntity) {
        if (entryEntity == null) {
            return new ArrayList<>();
        }
        return entryEntity.stream()
            .filter(dyn -> StringUtils.equals(dyn.getString("dealstatus"), FileImportSubTaskDealStatusEnum.SUCCESS.getStatus()))
            .collect(Collectors.toList());
    }

    /**
     * Counts every entry whose dealstatus is anything other than UN_EXECUTE, so both successful
     * and failed sub-tasks count as executed.
     */
    private List<DynamicObject> getHadExecuteDynList(DynamicObjectCollection entryEntity) {
        if (entryEntity == null) {
            return new ArrayList<>();
        }
        return entryEntity.stream()
            .filter(dyn -> !StringUtils.equals(dyn.getString("dealstatus"),
                FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus()))
            .collect(Collectors.toList());
    }

    /**
     * ----------------  处理文件导入 信息 start------------------
     */

    @Override public void fileImportTaskProcessing(Long configSceneId, Long taskBizId, List<FileImportAttachmentInfo> allZipFileInfoList, List<FileImportExcelTempBean> fileImportExcelTempBeanList) {
        // The steps run in order: load the config, load the task, build and validate the preview,
        // save the entries, then schedule the job. A failure at any step stops the later steps, so
        // no job is created for a task that did not validate.
        LOG.info("validAndStartTask start,configSceneId={},taskBizId={}", configSceneId, taskBizId);

        // 1.获取配置项信息
        FileImportConfigBo fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(configSceneId);

        // 2.获取对应的 task 信息
        DynamicObject[] fileImportTaskDynArr =
                fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[]{ new QFilter("id", "=", taskBizId)});
        // A missing config or task is only logged. The method returns with the task status
        // untouched, so that task stays in whatever state it was in.
        if (fileImportConfigBo == null || ObjectUtils.isEmpty(fileImportTaskDynArr)) {
            LOG.error("validAndStartTask validAndStartTask or fileImportTaskDynArr is null,configSceneId={},taskBizId={}",
                    configSceneId, taskBizId);
            return;
        }
        DynamicObject fileImportTaskDyn = fileImportTaskDynArr[0];
        // When there are no attachments, the preview is null and validation returns quietly
        // without saving, yet genExecuteTask still runs and marks the task executing.
        try {
            validTaskDataAndSaveResult(
                    getFileImportPreviewResultBo(fileImportConfigBo, allZipFileInfoList, fileImportExcelTempBeanList, fileImportTaskDyn.get("id")),
                    fileImportTaskDyn, fileImportConfigBo);
            // 生成执行task
            genExecuteTask(fileImportTaskDyn);
        } catch (HDTCBizException hdtcBizException) {
            LOG.error("validAndStartTask is exception,configSceneId={},taskBizId={}", configSceneId, taskBizId);
            // Code 501 is raised when no valid rows remain, and it marks the task COMPLETE with
            // that message as the error log. Other HDTCBizException codes are only logged, and the
            // task status stays as it was.
            ErrorCode errorCode = hdtcBizException.getErrorCode();
            if (StringUtils.equals(errorCode.getCode(), EnumResponseCode.FAIL_501.getCode())) {
                saveTaskInfo(fileImportTaskDyn, FileImportTaskDealStatusEnum.COMPLETE, errorCode.getMessage());
            }
        } catch (Throwable exception) {
            // Any other error, including runtime exceptions from parsing or uploading, marks the
            // task ABORTED and stores the full stack text in errorlog.
            saveTaskInfo(fileImportTaskDyn, FileImportTaskDealStatusEnum.ABORTED, ThrowableUtils.toString(exception));
            LOG.error("validAndStartTask is exception,configSceneId={},taskBizId={}", configSceneId, taskBizId);
            LOG.error(exception);
        }
    }

    public void validTaskDataAndSaveResult(FileImportPreviewResultBo fileImportPreviewResultBo,
        DynamicObject fileImportTaskDyn, FileImportConfigBo fileImportConfigBo) {
        // A null preview returns before anything is written to the task.
        if (fileImportPreviewResultBo == null) {
            LOG.error("validAndSaveResult fileImportPreviewResultBo is null", fileImportConfigBo.getConfigId());
            return;
        }
        List<FileImportValidateFailDataBean> failDataList = null;
        List<FileImportValidateSuccessDataBean> successDataList = null;
        MainEntityType dataEntityType = (MainEntityType)fileImportTaskDyn.getDataEntityType();

        // 1.解析成功数据和失败数据
        fileImportPreviewResultBo.analysisSuccessDataBeanList(fileImportPreviewResultBo, fileImportConfigBo);
        fileImportPreviewResultBo.analysisFailDataBeanList(fileImportPreviewResultBo);

        // 2.处理文件
        failDataList = fileImportPreviewResultBo.getFailDataList();
        successDataList = fileImportPreviewResultBo.getSuccessDataList();
        // 成功数据不为空时，将成功数据写入到 successentryentity 分录中
        if (CollectionUtils.isNotEmpty(successDataList)) {
            // The config is linked through an empty object that carries only the config id, which
            // is enough to set the reference without loading the full config.
            DynamicObject mainConfigDyn = fileImportConfigEntityService.generateEmptyDynamicObject();
            mainConfigDyn.set("id", fileImportConfigBo.getConfigId());
            DynamicObjectCollection subTaskDynCol = fileImportTaskDyn.getDynamicObjectCollection("successentryentity");
            // 上传临时文件到远程服务器
            Map<String, FileImportFileFieldInfoBo.FileInfo> fileInfoMap =
                uploadTempFileToRemoteServer(successDataList, fileImportConfigBo, fileImportTaskDyn.get("id"));

            fileImportTaskDyn.set("config", mainConfigDyn);
            fileImportTaskDyn.set(TASK_STATUS, FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
            // shownum is the number of display fields, and showfield stores the same set as JSON
            // big text for later display.
            fileImportTaskDyn.set("shownum", fileImportConfigBo.getShowFieldSet().size());
            DynamicObjectUtils.setBigText(fileImportTaskDyn, "showfield", JSONObject.toJSONString(fileImportConfigBo.getShowFieldSet()));
            buildSubTaskEntryDyn(successDataList, subTaskDynCol, fileInfoMap, dataEntityType);
        }
        // 构建 fail
        buildValidFailEntry(failDataList, fileImportTaskDyn, dataEntityType);
        // Whatever was set above, the task ends this step in UN_EXECUTE and waits for
        // genExecuteTask to move it to EXECUTING.
        fileImportTaskDyn.set(TASK_STATUS, FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
        // 文件总数：进度按它计算
        fileImportTaskDyn.set("filecount", fileImportPreviewResultBo.getFileNameList().size());
        LOG.info("validAndSaveResult,successDataList.size={}", successDataList.size());
        // 子任务的 zip url 也需要补充
        buildSubTaskZipUrl(fileImportTaskDyn);
        // Saving comes before the empty check so that fail entries persist. The 501 exception
        // thrown next makes the caller mark the task COMPLETE instead of starting a job.
        fileImportConfigEntityService.save(fileImportTaskDyn);
        // 有效数据为空，则抛出异常
        if (CollectionUtils.isEmpty(successDataList)) {
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(),
                    FileImportTipsEnum.EXCEL_NO_DATA_ERROR.getInfo()));
        }
    }

    /**
     * 获取文件导入预览结果，并按配置校验文件名称
     */
    private FileImportPreviewResultBo getFileImportPreviewResultBo(FileImportConfigBo fileImportConfigBo,
                                                                   List<FileImportAttachmentInfo> allZipFileInfoList,
                                                                   List<FileImportExcelTempBean> fileImportExcelTempBeanList, Object pkId) {
        // No attachments give a null preview, which makes validTaskDataAndSaveResult return
        // without saving.
        if (CollectionUtils.isEmpty(allZipFileInfoList)) {
            return null;
        }
        // 获取当前 zip 文件下所有子文件
        List<FileImportFileFieldInfoBo.FileInfo> allChildFileInfoList = new ArrayList<>(10);
        // 取第一个非 zip 的附件
        FileImportAttachmentInfo excelFileImportAttachmentInfo =
            allZipFileInfoList.stream().filter(fileImportAttachmentInfo -> !fileImportAttachmentInfo.getFileName().endsWith(".zip")).findFirst().get();
        // 构建所有子文件信息
        FileImportUtils.buildAllChildFileInfoList(fileImportConfigBo, allChildFileInfoList,
                excelFileImportAttachmentInfo, fileImportExcelTempBeanList, pkId);

        FileImportPreviewResultBo fileImportPreviewResultBo =
                new FileImportPreviewResultBo(allChildFileInfoList, fileImportConfigBo);
        fileImportConfigDomainService.validateFileNameByConfig(fileImportPreviewResultBo);
        return fileImportPreviewResultBo;
    }

    /**
     * 构建子任务 zip 信息
     */
    private void buildSubTaskZipUrl(DynamicObject taskDyn) {
        // 获取到子任务信息
        DynamicObjectCollection successSubTaskDynCol = taskDyn.getDynamicObjectCollection("successentryentity");

        // Attachment paths keyed by zip file name, read fresh from the task's attachment panel on
        // every call.
        Map<String, String> zipFilePathMap = getZipFileMap(taskDyn.getPkValue());
        for (DynamicObject subTaskDyn : successSubTaskDynCol) {
            String zipName = subTaskDyn.getString("zipname");
            subTaskDyn.set("zipurl", zipFilePathMap.get(zipName));
        }
    }

    private Map<String, String> getZipFileMap(Object taskId) {
        // A null task id yields an empty map, so every zipurl lookup returns null.
        if (taskId == null) {
            return new HashMap<>();
        }
        List<Map<String, Object>> attachmentList =
            AttachmentServiceHelper.getAttachments("hrcc_fileimporttaskop",
                taskId, "attachmentpanelap", false);

        Map<String, String> zipFilePathMap = new HashMap<>(10);
        // Attachments missing a name or a relativeUrl are skipped. If two attachments share a
        // name, the later one's path wins.
        for (Map<String, Object> attachmentMap : attachmentList) {
            Object zipFileName = attachmentMap.get("name");
            Object fileId = attachmentMap.get("relativeUrl");
            if (ObjectUtils.isEmpty(fileId) || ObjectUtils.isEmpty(zipFileName)) {
                continue;
            }
            Object filePath = FileUtils.dealPath(fileId.toString(), null);
            zipFilePathMap.put(zipFileName.toString(), filePath.toString());
        }
        return zipFilePathMap;
    }

    /**
     * 构造文件导入 task 报错 dyn
     *
     * @param failDataList failDataList
     */
    private void buildValidFailEntry(List<FileImportValidateFailDataBean> failDataList,
        DynamicObject taskDyn, MainEntityType dataEntityType) {
        if (CollectionUtils.isNotEmpty(failDataList)) {
            // Fail rows are sorted by row number and numbered from 1 in seq. They are appended to
            // the existing collection, so seq restarts at 1 even when earlier fail rows exist.
            DynamicObjectCollection failEntryCol = taskDyn.getDynamicObjectCollection("failentryentity");
            Map<String, EntityType> entityType = dataEntityType.getAllEntities();
            EntityType entryType = entityType.get("failentryentity");
            // All rows in one call share the same current user and timestamp for their created and
            // modified fields.
            long currUserId = RequestContext.get().getCurrUserId();
            Date nowDateTime = DateTimeUtils.getNowDateTime();
            // Sorting reorders the caller's list in place.
            failDataList.sort(Comparator.comparingInt(FileImportValidateFailDataBean::getRowNum));
            int i = 1;
            for (FileImportValidateFailDataBean failDataBean : failDataList) {
                DynamicObject faiDyn = new DynamicObject(entryType);
                faiDyn.set("failzipname", failDataBean.getZipName());
                // 子文件名称
                faiDyn.set("failfilename", failDataBean.getSourceFileName());
                DynamicObjectUtils.setBigText(faiDyn, "failmsg", failDataBean.getFailMsg());
                faiDyn.set("failcreatetime", nowDateTime);
                faiDyn.set("failmodifytime", nowDateTime);
                faiDyn.set("failmodifier", currUserId);
                faiDyn.set("failcreator", currUserId);
                faiDyn.set("rownum", failDataBean.getRowNum());
                faiDyn.set("failtype", FileImportFailTypeEnum.VALID_FAIL.getValue());
                faiDyn.set("seq", i++);
                failEntryCol.add(faiDyn);
            }
            // hasfaildata is only ever set to true here, and only when at least one fail row was
            // added; it is never cleared.
            taskDyn.set("hasfaildata", true);
        }
    }

    /**
     * 上传成功数据对应的临时文件，返回 zip 名称与文件名称到文件信息的映射
     *
     * @param successDataList successDataList
     * @param fileImportConfigBo fileImportConfigBo
     */
    private Map<String, FileImportFileFieldInfoBo.FileInfo> uploadTempFileToRemoteServer(List<FileImportValidateSuccessDataBean> successDataList,
                                                                                         FileImportConfigBo fileImportConfigBo, Object taskId) {
        List<File> fileList = new ArrayList<>(10);
        List<String> zipNameList = new ArrayList<>(10);

        // key:zip名称/文件名称，value：fileInfo
        Map<String, FileImportFileFieldInfoBo.FileInfo> fileInfoMap = new HashMap<>(16);
        // An empty success list returns an empty map, so every sub-task later gets empty tmpurl
        // and zipurl values.
        if (CollectionUtils.isEmpty(successDataList)) {
            return fileInfoMap;
        }

        // 为了批量调用
        for (FileImportValidateSuccessDataBean successDataBean : successDataList) {
            String sourceFileName = successDataBean.getSourceFileName();
            // Each success row is resolved to a local file by zip name, config number, source file
            // name and task id. Rows with no file are logged and left out of the upload.
            File fileInfo = FileImportUtils.getFileInfo(successDataBean.getZipName(), fileImportConfigBo.getConfigNumber(), sourceFileName, taskId);
            if (!ObjectUtils.isEmpty(fileInfo)) {
                fileList.add(fileInfo);
                zipNameList.add(successDataBean.getZipName());
            } else {
                LOG.info("uploadSubFileToRemote,sourceFileName={},getConfigNumber={}", sourceFileName, successDataBean.getZipName(), fileImportConfigBo.getConfigNumber());
            }
        }

        LOG.info("uploadSubFileToRemote,fileList.size={}", fileList.size());

        long statTime = System.currentTimeMillis();
        if (CollectionUtils.isNotEmpty(fileList)) {
            // All found files go up in one batch call, and the results come back in the order of
            // fileList. Results are keyed by the row's zip name and the uploaded file name, so a
            // row is linked to its own zip's file only when the uploaded name equals its source name.
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = FileImportUtils.uploadTempFile(fileList);
            for (int i = 0; i < fileInfoList.size(); i++) {
                fileInfoMap.put(zipNameList.get(i) + "/" + fileInfoList.get(i).getFileName(), fileInfoList.get(i));
            }
        }
        LOG.info("fileInfoMap.keySet={},successDataList.size={},taskId={},cost={}ms",
            fileInfoMap.keySet(), successDataList.size(), taskId, System.currentTimeMillis() - statTime);
        return fileInfoMap;
    }

    /**
     * 构造文件导入 task 执行信息
     *
     * @param successDataList successDataList
     */
    private void buildSubTaskEntryDyn(List<FileImportValidateSuccessDataBean> successDataList,
        DynamicObjectCollection subTaskDynCol, Map<String, FileImportFileFieldInfoBo.FileInfo> fileInfoMap,
        MainEntityType dataEntityType) {
        Map<String, EntityType> entityTypeMap = dataEntityType.getAllEntities();
        EntityType entryType = entityTypeMap.get("successentryentity");
        IBaseEntityService sceneEntityService = CommonEntityServiceFactory.getEntityService("hrcc_fileimpsubcfg");
        // The distinct sub-scene ids are collected so that all sub-scene configs can be loaded in
        // a single query.
        Set<Long> subSceneIdSet = successDataList.stream().map(bean -> bean.getFileImportSubSceneBo().getSubSceneId())
            .collect(Collectors.toSet());
        DynamicObject[] subSceneDynArr = sceneEntityService.query("id,config,name,numbe,singleplugin",
            new QFilter[] {new QFilter("id", "in", subSceneIdSet)});

        // If the query returns null, no success rows are added, but the caller still saves the
        // task and sets its status.
        if (subSceneDynArr == null) {
            return;
        }
        Map<Long, DynamicObject> subSceneIdVsDynMap =
            Arrays.stream(subSceneDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        // Rows are sorted by row number and numbered from 1 in seq, which reorders the caller's
        // list in place.
        successDataList.sort(Comparator.comparingInt(FileImportValidateSuccessDataBean::getRowNum));
        LOG.info("buildSubTaskEntryDyn,fileInfoMap.keySet={}", fileInfoMap.keySet());
        int i = 1;
        for (FileImportValidateSuccessDataBean successDataBean : successDataList) {
            // Each success row must contain a field numbered "id". That field supplies the target
            // entity number, and its value must parse as a long for datapkid; otherwise parsing
            // throws and the task is marked ABORTED.
            FileImportFieldBo idFileImportFieldBo =
                successDataBean.getFileImportFieldBoList().stream().filter(dataBean -> StringUtils
                    .equals(dataBean.getFiledNumber(), "id")).findFirst().get();
            FileImportFileFieldInfoBo.FileInfo fileInfo = fileInfoMap.get(successDataBean.getZipName() + "/" + successDataBean.getSourceFileName());
            DynamicObject subTaskDyn = new DynamicObject(entryType);
            DynamicObject scene = subSceneIdVsDynMap.get(successDataBean.getFileImportSubSceneBo().getSubSceneId());
            subTaskDyn.set("scene", scene);
            subTaskDyn.set("zipname", successDataBean.getZipName());
            // When no uploaded file matched the source name, zipurl and tmpurl are empty strings.
            // zipurl is later replaced by buildSubTaskZipUrl.
            subTaskDyn.set("zipurl", fileInfo != null ? fileInfo.getZipUrl() : "");
            subTaskDyn.set("filename", successDataBean.getSourceFileName());
            subTaskDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
            subTaskDyn.set("tmpurl", fileInfo != null ? fileInfo.getTemUrl() : "");
            subTaskDyn.set("datapkid", Long.parseLong(idFileImportFieldBo.getValue()));
            subTaskDyn.set("fieldtype", successDataBean.getFileImportSubSceneBo().getFieldType());
            subTaskDyn.set("entitynumber", idFileImportFieldBo.getEntityNumber());
            subTaskDyn.set("filednumber", successDataBean.getFileImportSubSceneBo().getFieldInfo().getFiledNumber());
            subTaskDyn.set("seq", i++);
            // singleplugin is copied only when the sub-scene config was found; otherwise the row
            // keeps its default value.
            if (scene != null) {
                subTaskDyn.set("singleplugin", scene.getString("singleplugin"));
            }
            // The full field list is stored as JSON in the showvalue big text so that the row's
            // values can be displayed without reparsing the file.
            DynamicObjectUtils.setBigText(subTaskDyn, "showvalue", JSONObject.toJSONString(successDataBean.getFileImportFieldBoList()));
            subTaskDyn.set("successrownum", successDataBean.getRowNum());
            subTaskDyn.set("fileuid", successDataBean.getFileUid());
            subTaskDyn.set("size", successDataBean.getSize());
            subTaskDynCol.add(subTaskDyn);
        }
    }

    // 执行文件导入/删除
    @Override
    public void genExecuteTask(DynamicObject fileImportTaskDyn) {
        // 生产 task id
        String taskId = fileImportFileOpApplicationService.generateFileImportJob(fileImportTaskDyn);
        // Stores the new scheduler job id, marks the task EXECUTING and saves it. This runs
        // directly from fileImportTaskProcessing and on the worker thread started by
        // asyncGenExecuteTask.
        fileImportTaskDyn.set("taskid", taskId);
        fileImportTaskDyn.set(TASK_STATUS, FileImportTaskDealStatusEnum.EXECUTING.getStatus());
        fileImportTaskEntityService.save(fileImportTaskDyn);
    }

    private void saveTaskInfo(DynamicObject fileImportTaskDyn, FileImportTaskDealStatusEnum taskStatus, String message) {
        // Used for both COMPLETE and ABORTED outcomes. It always sets hasfaildata to true and
        // writes the message to the errorlog big text before saving.
        fileImportTaskDyn.set(TASK_STATUS, taskStatus.getStatus());
        fileImportTaskDyn.set("hasfaildata", true);
        DynamicObjectUtils.setBigText(fileImportTaskDyn, "errorlog", message);
        fileImportTaskEntityService.save(fileImportTaskDyn);
    }

    /**
     * ----------------  处理文件导入 信息 end------------------
     */

    /**
     * ---------------- 实体迁移 Start -----------------------
     */

    /**
     * 源文件加载所有数据并处理成任务，然后立马开始执行
     */
    @Override
    public void migrationAllSourceFile() {
        LOG.info("migrationAllSourceFile,is,start");
        long startTime = 0L;
        try {
            startTime = System.currentTimeMillis();
            // 1.全局配置项
            Set<String> allImportSourceSet = fileImportGConfEntityService.getAllImportSourceFromCache();
            if (CollectionUtils.isEmpty(allImportSourceSet)) {
                throw new HDTCBizException(FileImportTipsEnum.MIGRATION_GCCONF_ERROR.getInfo());
            }
            // 2. 查询出所有待处理的源文件数据
            QFilter filter = new QFilter("dealstatus", "in",
                ImmutableSet.of(FileImportMeditopeStatusEnum.UN_IMPORT.getStatus(),
                    FileImportMeditopeStatusEnum.UN_IMPORT_ROLLBACK_SUCCESS.getStatus()));
            filter.and(new QFilter("importsource","in",allImportSourceSet));
            DynamicObject[] migrationAllSourceDynArr =
                fileImportCacheTEntityService.loadDynamicObjectArray(new QFilter[] {filter});

            if(ObjectUtils.isEmpty(migrationAllSourceDynArr)){
                throw new HDTCBizException(FileImportTipsEnum.MIGRATION_NO_DATA_ERROR.getInfo());
            }
            // 3.非法数据结果
            Map<Long, FileImportMigrationValidResultBean> validFailSbMap = new HashMap<>(16);
            // Every loaded record starts in this map keyed by its id. Later, only records whose id
            // is no longer a key are moved to EXECUTING.
            for (DynamicObject dyn : migrationAllSourceDynArr) {
                validFailSbMap.put(dyn.getLong("id"),
                    new FileImportMigrationValidResultBean(dyn.getLong("id")));
            }
            // 4.按实体分组，过滤实体为空的数据
            Map<String, List<DynamicObject>> entityMigrationGroupMap =
                Arrays.stream(migrationAllSourceDynArr)
                    .filter(dyn -> StringUtils.isNotEmpty(dyn.getString("fileentity.number")))
                    .collect(Collectors.groupingBy(dyn -> dyn.getString("fileentity.number")));

            // Indexed by subsceneconf.id, keeping the first record when several share a sub-scene
            // config.
            Map<Long, DynamicObject> subConfVsMigrationDynMap = Arrays.stream(migrationAllSourceDynArr)
                    .collect(Collectors.toMap(dyn -> dyn.getLong("subsceneconf.id"), dyn -> dyn, (key1, key2) -> key1));
            // 5. 所有文件导入配置
            List<FileImportConfigBo> fileImportConfigBoList = fileImportConfigDomainService
                .getConfigInfoBoByIdSet(
                    Arrays.stream(migrationAllSourceDynArr).map(dyn -> dyn.getLong("scececonf.id"))
                        .collect(Collectors.toSet()));
            Map<String, FileImportConfigBo> entityConfMap =
                fileImportConfigBoList.stream()
                    .collect(Collectors.toMap(FileImportConfigBo::getMainEntityNumber, bo -> bo, (key1, key2) -> key1));
            // 6. 校验配置规则和 excel模型是否匹配
            Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap =
                fileImportConfigDomainService.validFileImportPreviewResult(entityMigrationGroupMap,
                    subConfVsMigrationDynMap, fileImportConfigBoList, validFailSbMap);

            LOG.info("migrationAllSourceFile,valid,is,end.cost={}ms", System.currentTimeMillis() - startTime);
            // 7.保存任务，并在单独线程中生成执行任务
            DynamicObject[] taskArr = saveBeforeStartup(entityMigrationGroupMap, entityConfMap, fileImportPreviewResultBoMap);
            asyncGenExecuteTask(taskArr);

            // 8.保存迁移数据状态
            batchSaveMigrationDyn(migrationAllSourceDynArr, validFailSbMap);
        } catch (Exception exception) {
            LOG.error("migrationAllSourceFile,is,err.", exception);
            throw new HDTCBizException(exception.getMessage());
        }
        LOG.info("migrationAllSourceFile,is,end.cost={}ms", System.currentTimeMillis() - startTime);
    }

    public void batchSaveMigrationDyn(DynamicObject[] migrationAllSourceDynArr,
                                         Map<Long, FileImportMigrationValidResultBean> validFailSbMap) {

        if (ObjectUtils.isEmpty(migrationAllSourceDynArr)) {
            return;
        }
        List<DynamicObject> migrationDynList = Arrays.stream(migrationAllSourceDynArr)
            .collect(Collectors.toList());
        // Records are saved in slices of 1000 using ceiling division. For example, 2500 records
        // give (2500 + 999) / 1000 = 3 slices: [0, 1000), [1000, 2000) and [2000, 2500).
        int totalPages = (migrationDynList.size() + 1000 - 1) / 1000;
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * 1000;
            int toIndex = Math.min(fromIndex + 1000, migrationDynList.size());
            List<DynamicObject> batchMigrationDynList = migrationDynList.subList(fromIndex, toIndex);
            // 不在校验失败结果中的数据置为执行中
            for (DynamicObject migrationDyn : batchMigrationDynList) {
                // Records whose id is still a key in the result map keep their current status, but
                // they are saved with their slice anyway.
                if (validFailSbMap.containsKey(migrationDyn.getLong("id"))) {
                    continue;
                }
                migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.EXECUTING.getStatus());
            }
            saveCacheHetDyn(batchMigrationDynList);
        }
    }

    private void saveCacheHetDyn(List<DynamicObject> batchMigrationDynList) {
        // Each slice is a view into the full list and is saved in its own call, so a failure
        // partway leaves the earlier slices saved.
        fileImportCacheTEntityService.save(batchMigrationDynList.toArray(new DynamicObject[0]));
    }

    private void asyncGenExecuteTask(DynamicObject[] taskArr){
        if (ObjectUtils.isEmpty(taskArr)) {
            return;
        }
        // One background thread takes the whole array and calls genExecuteTask for each task in
        // turn, in array order.
        ThreadPool threadPool = ExecutorFactory.getSingleThreadPool();
        threadPool.execute(() -> {
            for (DynamicObject taskDyn : taskArr) {
                genExecuteTask(taskDyn);
            }
        });
    }
    /**
     * 【真正开始执行】前，需要执行一些参数的保存
     *
     * @param entityMigrationGroupMap entityMigrationGroupMap
     * @param entityConfMap entityConfMap
     * @param fileImportPreviewResultBoMap fileImportPreviewResultBoMap
     */
    private DynamicObject[] saveBeforeStartup(Map<String, List<DynamicObject>> entityMigrationGroupMap,
        Map<String, FileImportConfigBo> entityConfMap,
        Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap) {

        List<DynamicObject> taskDynList = new ArrayList<>(10);
        // One global id is reserved per entity group before the loop and handed out in iteration
        // order. Groups that are skipped later still use up their id.
        long[] taskIdArr = DB.genGlobalLongIds(entityMigrationGroupMap.size());

        int i = 0;
        LOG.info("saveBeforeStartup,is,start.");
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, List<DynamicObject>> entityMigrationEntry : entityMigrationGroupMap.entrySet()) {
            String entityNumber = entityMigrationEntry.getKey();
            List<DynamicObject> entityFileDynList = entityMigrationEntry.getValue();

            // 设置主任务 id
            FileImportCommonUtils.setMigrationDynMainTaskId(entityFileDynList, taskIdArr[i++]);
            // The config may be null when no loaded config has this main entity number. It is
            // passed to buildTaskDyn and to the preview lookup as it is.
            FileImportConfigBo fileImportConfigBo = entityConfMap.get(entityNumber);

            DynamicObject taskDyn = fileImportMigrationDomainService.buildTaskDyn(fileImportConfigBo,entityFileDynList,
                    FileImportCommonUtils.getFileImportPreviewResultBo(fileImportConfigBo,fileImportPreviewResultBoMap));
            // A group with no task, or with a task that has no success rows, is skipped. It is
            // never saved and never gets a job.
            if(taskDyn == null || CollectionUtils.isEmpty(taskDyn.getDynamicObjectCollection("successentryentity"))){
                continue;
            }
            saveEntityTaskDyn(taskDynList, taskDyn);
        }
        LOG.info("saveBeforeStartup,is,end,"
            + "entityNumSet={},cost={}ms", entityMigrationGroupMap.keySet(), System.currentTimeMillis() - startTime);
        return taskDynList.toArray(new DynamicObject[0]);
    }

    private void saveEntityTaskDyn(List<DynamicObject> taskDynList, DynamicObject taskDyn) {
        // Keeps the object returned by save, not the input, so later job creation works on the
        // saved instance.
        taskDynList.add((DynamicObject) fileImportTaskEntityService.save(taskDyn));
    }

    /**
     * ---------------- 实体迁移 end -----------------------
     */

}
