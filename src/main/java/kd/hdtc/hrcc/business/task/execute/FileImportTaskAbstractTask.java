/*
 * Runs the file-import sub-tasks of one main import task in parallel and records the outcome on
 * the main task and on the migration-cache rows. A subclass filters the sub-task rows with
 * getCanExecute and may load cache rows with getMigrationDataDynMap. It then calls
 * batchExecuteTask, which groups rows by business data id, splits the ids into batches and submits
 * one FileImportSubTask per batch to a shared executor. Each FileImportSubTask preloads business
 * records and attachments and hands every field-number group to the subclass hook
 * batchExecuteBizSubTask. afterHandleTask then collects the futures and writes completion data;
 * saveTaskErrInfo is the abort path.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskOpEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileImportService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskExecuteBean;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Abstract scheduled task whose services are fetched from ServiceFactory when an instance is
 * created; subclasses only supply batchExecuteBizSubTask and drive the protected helpers in the
 * order described above.
 */
public abstract class FileImportTaskAbstractTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(FileImportTaskAbstractTask.class);
    /**
     * The protected services are shared with subclasses; the private ones are used only by the
     * loading and saving helpers below.
     */
    protected IFileImportTaskDomainService fileImportTaskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);
    protected IFileImportSubTaskEntityService fileImportSubTaskEntityService = ServiceFactory.getService(IFileImportSubTaskEntityService.class);
    protected IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);
    protected IFileImportTaskOpEntityService fileImportTaskOpEntityService = ServiceFactory.getService(IFileImportTaskOpEntityService.class);
    private final IFileImportService fileImportService = ServiceFactory.getService(IFileImportService.class);
    private IFileImportCacheTEntityService fileImportCacheTEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);

    /**
     * Non-static inner class, so each callable can reach the enclosing task's services and its
     * batchExecuteBizSubTask implementation.
     */
    public class FileImportSubTask implements Callable<List<FileImportSubTaskResultBean>> {
        private FileImportTaskExecuteBean fileImportTaskExecuteBean;
        private Map<Object, DynamicObject> bizDataDynMap;
        /**
         * Sub-task rows of this batch grouped by field number; groupingBy only creates non-empty
         * lists, so every group has at least one row.
         */
        private Map<String, List<DynamicObject>> fieldNumDynGroupMap;
        /**
         * Attachment records keyed as returned by queryAttachmentByEntityId, looked up by the
         * sub-task's datapkid string.
         */
        private Map<String, DynamicObject> dataIdAttachmentDynGroupMap;

        /**
         * All lookups, including the attachment query, run here on the thread that builds the
         * callable inside batchExecuteTask, not on the executor thread.
         */
        public FileImportSubTask(FileImportTaskExecuteBean fileImportTaskExecuteBean) {
            this.fileImportTaskExecuteBean = fileImportTaskExecuteBean;
            List<DynamicObject> subTaskDynList = this.fileImportTaskExecuteBean.getSubTaskList();
            fieldNumDynGroupMap = this.fileImportTaskExecuteBean.getSubTaskList().stream()
                    .collect(Collectors.groupingBy(dyn -> dyn.getString("filednumber")));
            dataIdAttachmentDynGroupMap = buildFieldAttachmentMap(subTaskDynList);
            bizDataDynMap = this.fileImportTaskExecuteBean.getBizDataDynMap();
        }

        @Override
        public List<FileImportSubTaskResultBean> call() {
            List<FileImportSubTaskResultBean> resultBeanList = new ArrayList<>(10);
            List<DynamicObject> subTaskDynList = new ArrayList<>(10);
            // Field groups are processed one after another inside this callable; only whole
            // batches run in parallel.
            for (Map.Entry<String, List<DynamicObject>> fieldEntry : fieldNumDynGroupMap.entrySet()) {
                long typeStartTime = System.currentTimeMillis();
                List<DynamicObject> fieldBizTaskDynList = fieldEntry.getValue();
                // Sets drop duplicates when several rows of one field point at the same record or
                // attachment.
                Set<DynamicObject> bizDataSet = new HashSet<>(16);
                Set<DynamicObject> bizAttachmentSet = new HashSet<>(16);
                fieldBizTaskDynList.forEach(taskDyn -> {
                    // The lookup uses the raw datapkid value, so it only hits when that value
                    // equals the loaded record's id object; rows without a loaded record are left
                    // out of the record list.
                    DynamicObject bizDyn = bizDataDynMap.get(taskDyn.get("datapkid"));
                    if (bizDyn != null) {
                        bizDataSet.add(bizDyn);
                    }
                    String dataPkId = taskDyn.getString("datapkid");
                    if (StringUtils.isNotEmpty(dataPkId)) {
                        bizAttachmentSet.add(dataIdAttachmentDynGroupMap.get(taskDyn.getString("datapkid")));
                    }
                });
                // The bean gets every row of the field group, including rows for which no record
                // or attachment was found.
                FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean = new FileImportSubTaskExecuteBean(
                        fieldBizTaskDynList,
                        fileImportTaskExecuteBean.getFileImportConfigBo(), new ArrayList(bizDataSet),
                        new ArrayList(bizAttachmentSet));
                // Narrows the batch's file field info to the field number of this group.
                List<FileImportFileFieldInfoBo> fieldNumFileInfoList = fileImportTaskExecuteBean
                        .getFileImportFileFieldInfoBoList()
                        .stream()
                        .filter(bean -> StringUtils.equals(bean.getFiledNumber(), fieldEntry.getKey()))
                        .collect(Collectors.toList());
                fileImportSubTaskExecuteBean.setFileImportFileFieldInfoBoList(fieldNumFileInfoList);
                // The subclass returns one result per processed sub-task; they are gathered for
                // afterHandleTask.
                resultBeanList.addAll(batchExecuteBizSubTask(fileImportSubTaskExecuteBean));
                subTaskDynList.addAll(fieldBizTaskDynList);
                // task.id comes from the first row, which always exists because groups are never
                // empty.
                LOG.info("FileImportSubTask,taskId={},fieldNumber={},cost={}ms",
                        fieldBizTaskDynList.get(0).getLong("task.id"),
                        fieldEntry.getKey(), System.currentTimeMillis() - typeStartTime);
            }
            // One save after all groups, so changes the subclass made on the rows are persisted
            // together; if a group throws, nothing is saved and the exception reaches the caller
            // through the future.
            fileImportSubTaskEntityService.save(subTaskDynList.toArray(new DynamicObject[0]));
            return resultBeanList;
        }
    }

    /**
     * Keeps rows whose fieldtype is not ATTACHMENT_PANEL or whose fileid is empty, groups them by
     * field number and runs one attachment query per field; results are merged with putAll, so a
     * later field overwrites an equal key from an earlier one.
     */
    private Map<String, DynamicObject> buildFieldAttachmentMap(List<DynamicObject> subTaskDynList) {

        Map<String, List<DynamicObject>> subTaskDynFieldGroupMap = subTaskDynList.stream()
                .filter(subTaskDyn -> !StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_PANEL.getType(),
                        subTaskDyn.getString("fieldtype")) || StringUtils.isEmpty(subTaskDyn.getString("fileid")))
                .collect(Collectors.groupingBy(subTaskDyn -> subTaskDyn.getString("filednumber")));
        if (ObjectUtils.isEmpty(subTaskDynFieldGroupMap)) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> dataIdVsAttachmentMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> fieldEntry : subTaskDynFieldGroupMap.entrySet()) {
            Set<String> dataPkIdSet = new HashSet<>(16);
            Set<String> fileIdSet = new HashSet<>(16);
            String entityNumber = null;
            List<DynamicObject> subTaskList = fieldEntry.getValue();
            for (DynamicObject subTask : subTaskList) {
                String fileId = subTask.getString("fileid");
                fileIdSet.add(fileId);
                dataPkIdSet.add(subTask.getString("datapkid"));
                // The entity number is taken from the first row of the field that has one; all
                // rows of a field are queried against that single entity.
                if (StringUtils.isEmpty(entityNumber)) {
                    entityNumber = subTask.getString("entitynumber");
                }
            }
            dataIdVsAttachmentMap.putAll(fileImportService.queryAttachmentByEntityId(entityNumber, fieldEntry.getKey(),
                    dataPkIdSet, fileIdSet));
        }
        return dataIdVsAttachmentMap;
    }

    /**
     * Package-private hook, so implementations must live in this package; it receives one field
     * group of one batch.
     */
    abstract List<FileImportSubTaskResultBean> batchExecuteBizSubTask(FileImportSubTaskExecuteBean subTaskExecuteBean);

    /**
     * Returns without touching the main task when there are no futures or the task row no longer
     * exists; future.get rethrows a failed batch as an ExecutionException before any main-task
     * change is made.
     */
    protected void afterHandleTask(Long taskId, List<Future<List<FileImportSubTaskResultBean>>> futureList,
            Map<Long, DynamicObject> migrationDataDynMap, String taskType) throws Exception {
        if (CollectionUtils.isEmpty(futureList)) {
            return;
        }
        List<FileImportSubTaskResultBean> taskResultBeanList = new ArrayList<>(10);
        for (Future<List<FileImportSubTaskResultBean>> future : futureList) {
            taskResultBeanList.addAll(future.get());
        }
        LOG.info("FileImportTaskAbstractTask.afterHandleTask,taskId={}", taskId);
        DynamicObject[] taskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(
                new QFilter[] {
                        new QFilter("id", "=", taskId)
                });
        if (taskDynArr == null || taskDynArr.length == 0) {
            return;
        }
        DynamicObject taskDyn = taskDynArr[0];
        boolean isSuccess = true;
        Date nowDateTime = DateTimeUtils.getNowDateTime();
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection successDynCol = taskDyn.getDynamicObjectCollection("successentryentity");
        // The code treats the ids of successentryentity rows as sub-task ids, matching them
        // against each result's subTaskId; on duplicate ids the first row wins.
        Map<Object, DynamicObject> successDynMap = successDynCol.stream()
                .collect(Collectors.toMap(dyn ->
                        dyn.get("id"), dyn -> dyn, (key1, key2) -> key1));
        List<DynamicObject> migrationDataList = new ArrayList<>(10);
        for (FileImportSubTaskResultBean fileImportSubTaskResultBean : taskResultBeanList) {
            Long subTaskId = fileImportSubTaskResultBean.getSubTaskId();
            DynamicObject subTaskDyn = successDynMap.get(subTaskId);
            if (fileImportSubTaskResultBean.getSuccess()) {
                subTaskDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.SUCCESS.getStatus());
            } else {
                isSuccess = false;
                buildFailTaskEntryDyn(taskDyn, nowDateTime, currUserId, fileImportSubTaskResultBean.getSubTaskId(),
                        fileImportSubTaskResultBean.getMsg());
            }
            // The linked migration-cache row, if any, is updated for every result, whatever its
            // outcome.
            buildMigrationDynInfo(migrationDataDynMap, taskType, migrationDataList, fileImportSubTaskResultBean,
                    subTaskDyn);
            subTaskDyn.set("executetime", DateTimeUtils.getNowDateTime());
        }
        // Any failure flags the task with hasfaildata; a run with no failure clears errorlog left
        // by an earlier run.
        if (!isSuccess) {
            taskDyn.set("hasfaildata", true);
        } else {
            DynamicObjectUtils.setBigText(taskDyn, "errorlog", "");
        }

        // The task ends COMPLETE even with failed sub-tasks; ABORTED is only set by
        // saveTaskErrInfo.
        taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.COMPLETE.getStatus());
        fileImportTaskEntityService.save(taskDynArr);
        // Cache rows are saved after the main task, each with a new reltask link to its sub-task.
        if (CollectionUtils.isNotEmpty(migrationDataList)) {
            buildRelTask(migrationDataList);
            fileImportCacheTEntityService.save(migrationDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * For a DELETE task a sub-task whose dealstatus is SUCCESS maps to UN_IMPORT_ROLLBACK_SUCCESS;
     * every other case copies the sub-task's dealstatus. Does nothing when the map is empty or
     * holds no row for the sub-task id.
     */
    private void buildMigrationDynInfo(Map<Long, DynamicObject> migrationDataDynMap, String taskType,
            List<DynamicObject> migrationDataList, FileImportSubTaskResultBean fileImportSubTaskResultBean,
            DynamicObject subTaskDyn) {
        if (!ObjectUtils.isEmpty(migrationDataDynMap)) {
            DynamicObject migrationDataDyn = migrationDataDynMap.get(subTaskDyn.getLong("id"));
            if (migrationDataDyn != null) {
                if (StringUtils.equals(FileImportTaskTypeEnum.DELETE.getType(), taskType)
                        && StringUtils.equals(subTaskDyn.getString("dealstatus"),
                                FileImportSubTaskDealStatusEnum.SUCCESS.getStatus())) {
                    migrationDataDyn.set("dealstatus",
                            FileImportMeditopeStatusEnum.UN_IMPORT_ROLLBACK_SUCCESS.getStatus());
                } else {
                    migrationDataDyn.set("dealstatus", subTaskDyn.getString("dealstatus"));
                }
                DynamicObjectUtils.setBigText(migrationDataDyn, "errmsg", fileImportSubTaskResultBean.getMsg());
                // filetask is set to an empty sub-task object carrying only the id, which serves
                // as a reference to the existing sub-task.
                DynamicObject subTaskNewDyn = fileImportSubTaskEntityService.generateEmptyDynamicObject();
                subTaskNewDyn.set("id", subTaskDyn.getLong("id"));
                migrationDataDyn.set("filetask", subTaskNewDyn);
            }
            if (migrationDataDyn != null) {
                migrationDataList.add(migrationDataDyn);
            }
        }
    }

    /**
     * Adds one failentryentity row copied from the matching successentryentity row; the lookup map
     * is rebuilt on every call, and the method is a no-op when no entry has the sub-task id.
     */
    protected void buildFailTaskEntryDyn(DynamicObject taskDyn, Date nowDateTime, long currUserId, Long subTaskId,
            String failMsg) {
        DynamicObjectCollection failDynCol = taskDyn.getDynamicObjectCollection("failentryentity");
        DynamicObjectCollection successEntryEntityCol = taskDyn.getDynamicObjectCollection("successentryentity");
        Map<Long, DynamicObject> validSuccessDynMap = successEntryEntityCol.stream()
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (key1, key2) -> key1));
        DynamicObject validSuccessDyn = validSuccessDynMap.get(subTaskId);
        if (validSuccessDyn == null) {
            return;
        }
        // The new row's type is taken from the main entity's metadata so it matches the
        // failentryentity collection it is added to.
        MainEntityType dataEntityType = (MainEntityType) taskDyn.getDataEntityType();
        Map<String, EntityType> entityType = dataEntityType.getAllEntities();
        EntityType entryType = entityType.get("failentryentity");
        DynamicObject faiDyn = new DynamicObject(entryType);
        faiDyn.set("failzipname", validSuccessDyn.getString("zipname"));
        faiDyn.set("failfilename", validSuccessDyn.getString("filename"));
        DynamicObjectUtils.setBigText(faiDyn, "failmsg", failMsg);
        faiDyn.set("failcreatetime", nowDateTime);
        faiDyn.set("failmodifytime", nowDateTime);
        faiDyn.set("failmodifier", currUserId);
        faiDyn.set("failcreator", currUserId);
        // The fail row keeps the source row number so the failing line can be found in the
        // uploaded file.
        faiDyn.set("rownum", validSuccessDyn.getInt("successrownum"));
        faiDyn.set("failtype", FileImportFailTypeEnum.EXECUTE_FAIL.getValue());

        failDynCol.add(faiDyn);
    }

    /**
     * Exact string match on dealstatus; a null or empty array gives an empty list.
     */
    public List<DynamicObject> getCanExecute(DynamicObject[] subTaskDynArr, String dealStatus) {
        if (HDTCArrayUtils.isEmpty(subTaskDynArr)) {
            return new ArrayList<>();
        }
        return Arrays.stream(subTaskDynArr)
                .filter(subDyn -> StringUtils.equals(subDyn.getString("dealstatus"), dealStatus))
                .collect(Collectors.toList());
    }

    /**
     * Abort path: marks the main task ABORTED, stores the message in the errorlog big text, then
     * copies sub-task results onto the linked cache rows.
     */
    protected void saveTaskErrInfo(Long taskId, Map<Long, DynamicObject> migrationDataDynMap, String errMsg) {
        DynamicObject[] taskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(
                new QFilter[] {
                        new QFilter("id", "=", taskId)
                });
        LOG.error("FileImportTaskExecuteServiceImpl.saveMainTaskErrInfo is exception.", errMsg);
        DynamicObject fileImportTaskDyn = taskDynArr[0];
        fileImportTaskDyn.set("taskstatus", FileImportTaskDealStatusEnum.ABORTED.getStatus());
        DynamicObjectUtils.setBigText(fileImportTaskDyn, "errorlog", errMsg);
        fileImportTaskEntityService.save(taskDynArr);
        if (!ObjectUtils.isEmpty(migrationDataDynMap)) {
            saveMigrationDynResult(fileImportTaskDyn, migrationDataDynMap);
        }

    }

    /**
     * Reloads the cache rows from storage by main task id and filetask ids instead of using the
     * in-memory map, then copies each sub-task's dealstatus and msg big text onto them. Returns
     * early when the task has no entries or no cache row matches.
     */
    private void saveMigrationDynResult(DynamicObject fileImportTaskDyn,
            Map<Long, DynamicObject> migrationDataDynMap) {
        DynamicObjectCollection subTaskCol = fileImportTaskDyn.getDynamicObjectCollection("successentryentity");
        if (CollectionUtils.isEmpty(subTaskCol)) {
            return;
        }
        List<Long> subTaskIdList = migrationDataDynMap.values().stream()
                .map(dyn -> dyn.getLong("filetask.id"))
                .collect(Collectors.toList());
        // The id is read as a string and parsed to a long for the maintaskid filter.
        Long taskId = Long.parseLong(fileImportTaskDyn.getString("id"));
        DynamicObject[] migrationDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(
                new QFilter[] {
                        new QFilter("maintaskid", "=", taskId),
                        new QFilter("filetask.id", "in", subTaskIdList)
                });
        if (ObjectUtils.isEmpty(migrationDynArr)) {
            return;
        }

        // toMap has no merge function here, so duplicate entry ids would throw an
        // IllegalStateException.
        Map<Long, DynamicObject> subTaskIdVsDynMap = subTaskCol.stream().collect(
                Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        for (DynamicObject migrationDyn : migrationDynArr) {
            DynamicObject subTaskDyn = subTaskIdVsDynMap.get(migrationDyn.getLong("filetask.id"));
            migrationDyn.set("dealstatus", subTaskDyn.getString("dealstatus"));
            DynamicObjectUtils.setBigText(migrationDyn, "errmsg",
                    DynamicObjectUtils.getBigText(subTaskDyn, "msg"));
        }
        buildRelTask(Arrays.asList(migrationDynArr));
        fileImportCacheTEntityService.save(migrationDynArr);
    }

    /**
     * Loads business records only for sub-tasks of picture fields, plus attachment fields for
     * DELETE tasks, with one query per entity number. Returns an empty map when no such row exists
     * or the config is null.
     */
    protected Map<Object, DynamicObject> getFileTaskBizDataDyn(List<DynamicObject> canExecuteDynList,
            FileImportConfigBo fileImportConfigBo, String taskType) {
        Map<Object, DynamicObject> bizDynMap = new HashMap<>(16);
        List<DynamicObject> fileTaskCanExecuteDynList = getFileTypeCanExecuteDynList(canExecuteDynList, taskType);
        if (CollectionUtils.isEmpty(fileTaskCanExecuteDynList) || fileImportConfigBo == null) {
            return bizDynMap;
        }
        // The same set is passed to every entity and getEntityBizDataDynMap adds to it, so fields
        // added for one entity are also selected for the entities that follow.
        Set<String> selectPropertiesSet = getSelectKeyFieldsPropertiesSet(fileTaskCanExecuteDynList);
        Map<String, List<DynamicObject>> entitySubTaskDynMap = fileTaskCanExecuteDynList.stream()
                .collect(Collectors.groupingBy(dyn -> dyn.getString("entitynumber")));
        for (Map.Entry<String, List<DynamicObject>> entityEn : entitySubTaskDynMap.entrySet()) {
            Map<Object, DynamicObject> entityBizDataDynMap = getEntityBizDataDynMap(fileImportConfigBo, selectPropertiesSet, entityEn);
            if (ObjectUtils.isEmpty(entityBizDataDynMap)) {
                continue;
            }
            bizDynMap.putAll(entityBizDataDynMap);
        }
        return bizDynMap;
    }

    /**
     * Adds the field of each sub-scene to the select list only when the entity defines it, then
     * queries the records by datapkid and keys them by their id object; the first record wins on
     * duplicate ids.
     */
    private Map<Object, DynamicObject> getEntityBizDataDynMap(FileImportConfigBo fileImportConfigBo,
                                                              Set<String> selectPropertiesSet,
                                                              Map.Entry<String, List<DynamicObject>> entityEn) {
        String entityNumber = entityEn.getKey();
        List<DynamicObject> subTaskDynList = entityEn.getValue();
        MainEntityType entityType = MetadataUtils.getMainEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFieldMap = entityType.getAllFields();
        if (CollectionUtils.isEmpty(subTaskDynList)) {
            return new HashMap<>();
        }
        for (FileImportSubSceneBo fileImportSubSceneBo :
                fileImportConfigBo.getFileImportSubSceneList()) {
            FileImportFieldBo fieldInfo = fileImportSubSceneBo.getFieldInfo();
            String filedNumber = fieldInfo.getFiledNumber();
            if (allFieldMap.containsKey(filedNumber)) {
                selectPropertiesSet.add(filedNumber);
            }
        }
        // datapkid is read as a long here, while FileImportSubTask looks records up with the raw
        // datapkid value.
        Set<Long> dataPkIdSet = subTaskDynList.stream()
                .map(dyn -> dyn.getLong("datapkid"))
                .collect(Collectors.toSet());
        DynamicObject[] bizDataDynArr = fileImportService.getBizDataDynArr(entityNumber, selectPropertiesSet,
                dataPkIdSet);
        if (ObjectUtils.isEmpty(bizDataDynArr)) {
            return new HashMap<>();
        }
        return Arrays.stream(bizDataDynArr)
                .collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn,
                        (key1, key2) -> key1));
    }

    /**
     * Always selects "id" so the loaded records can be keyed, plus every field number the
     * sub-tasks refer to.
     */
    private Set<String> getSelectKeyFieldsPropertiesSet(List<DynamicObject> fileTaskCanExecuteDynList) {
        Set<String> selectPropertiesSet = new HashSet<>(16);
        selectPropertiesSet.add("id");
        if (CollectionUtils.isEmpty(fileTaskCanExecuteDynList)) {
            return selectPropertiesSet;
        }
        for (DynamicObject subTaskDyn : fileTaskCanExecuteDynList) {
            selectPropertiesSet.add(subTaskDyn.getString("filednumber"));
        }
        return selectPropertiesSet;
    }

    /**
     * Picture fields are always included; attachment fields are added only for DELETE tasks. Both
     * branches then apply the same filter.
     */
    private List<DynamicObject> getFileTypeCanExecuteDynList(List<DynamicObject> canExecuteDynList, String taskType) {
        Set<String> fileFieldTypeSet = new HashSet<>(16);
        fileFieldTypeSet.add(FileFieldTypeEnum.PICTURE.getType());
        List<DynamicObject> bizDataDynList;
        if (StringUtils.equals(FileImportTaskTypeEnum.DELETE.getType(), taskType)) {
            fileFieldTypeSet.add(FileFieldTypeEnum.ATTACHMENT_FIELD.getType());
            bizDataDynList = getTaskBizDataDynList(canExecuteDynList, fileFieldTypeSet);
        } else {
            bizDataDynList = getTaskBizDataDynList(canExecuteDynList, fileFieldTypeSet);
        }
        return bizDataDynList;
    }

    /**
     * Returns an empty list when either input is empty; otherwise keeps rows whose fieldtype is in
     * the set.
     */
    private List<DynamicObject> getTaskBizDataDynList(List<DynamicObject> canExecuteDynList, Set<String> fileTypeSet) {
        if (CollectionUtils.isEmpty(canExecuteDynList) || CollectionUtils.isEmpty(fileTypeSet)) {
            return new ArrayList<>();
        }
        return canExecuteDynList.stream()
                .filter(dyn -> fileTypeSet.contains(dyn.getString("fieldtype")))
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list when rows, config or file field info are missing. All rows of one
     * business data id land in the same batch because batching is done over distinct ids.
     */
    protected List<Future<List<FileImportSubTaskResultBean>>> batchExecuteTask(List<DynamicObject> canExecuteSubDynList,
            FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileFieldInfoBoList,
            String taskType)
            throws Exception {
        if (CollectionUtils.isEmpty(canExecuteSubDynList) || fileImportConfigBo == null
                || CollectionUtils.isEmpty(fileFieldInfoBoList)) {
            return new ArrayList<>();
        }
        Map<Object, List<DynamicObject>> subTaskDynGroupMap = new HashMap<>(16);
        List<Object> bizDataBoIdList = buildSubTaskDynGroup(canExecuteSubDynList, subTaskDynGroupMap);
        // one sub task per batch of 1000 business data ids
        int totalPages = (bizDataBoIdList.size() + 1000 - 1) / 1000;
        // Example: 2500 distinct ids give (2500 + 999) / 1000 = 3 batches covering [0,1000),
        // [1000,2000) and [2000,2500); zero ids give no batch and an empty future list.
        ExecutorService executorService = ExecutorFactory.getCommonExecutor();
        List<Callable<List<FileImportSubTaskResultBean>>> taskList = new ArrayList<>(10);
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * 1000;
            int toIndex = Math.min(fromIndex + 1000, bizDataBoIdList.size());
            // Ids come from a HashSet, so which ids share a batch follows hash order, not the
            // order of the input rows.
            Set<Object> bizBoIdSet = new HashSet<>(bizDataBoIdList.subList(fromIndex, toIndex));
            if (CollectionUtils.isEmpty(bizBoIdSet)) {
                continue;
            }
            List<DynamicObject> batchSubTaskDynList = buildBatchSubTaskDynList(subTaskDynGroupMap, bizBoIdSet);
            // Business records are loaded on the calling thread, batch by batch, before any
            // callable is submitted.
            Map<Object, DynamicObject> fileImportBizDynMap = this.getFileTaskBizDataDyn(batchSubTaskDynList,
                    fileImportConfigBo, taskType);
            FileImportTaskExecuteBean fileImportTaskExecuteBean = new FileImportTaskExecuteBean(batchSubTaskDynList,
                    fileImportConfigBo, fileImportBizDynMap);
            if (CollectionUtils.isNotEmpty(fileFieldInfoBoList)) {
                // Matching uses contains on the id set, so a file field info is kept only when its
                // data pk id equals a batch id object.
                List<FileImportFileFieldInfoBo> batchFileFieldInfoBoList = fileFieldInfoBoList.stream()
                        .filter(bo -> bizBoIdSet.contains(bo.getDataPkId()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(batchFileFieldInfoBoList)) {
                    fileImportTaskExecuteBean.setFileImportFileFieldInfoBoList(batchFileFieldInfoBoList);
                }
            }
            fileImportTaskExecuteBean.setBizDataDynMap(fileImportBizDynMap);
            taskList.add(new FileImportSubTask(fileImportTaskExecuteBean));
        }
        // invokeAll blocks until every callable has finished or failed, so the futures handed to
        // afterHandleTask are already done.
        return executorService.invokeAll(taskList);
    }

    /**
     * Fills the caller's map with data id to sub-task rows and returns the distinct data ids in
     * hash-set order; an empty input leaves the map untouched.
     */
    protected List<Object> buildSubTaskDynGroup(List<DynamicObject> canExecuteSubDynList,
            Map<Object, List<DynamicObject>> subTaskDynGroupMap) {
        if (CollectionUtils.isEmpty(canExecuteSubDynList)) {
            return new ArrayList<>();
        }
        Set<Object> bizDataBoIdSet = new HashSet<>(10);
        for (DynamicObject subTaskDyn : canExecuteSubDynList) {
            Object dataPkId = subTaskDyn.get("datapkid");
            subTaskDynGroupMap.putIfAbsent(dataPkId, new ArrayList<>(10));
            List<DynamicObject> subTaskDynList = subTaskDynGroupMap.get(dataPkId);
            subTaskDynList.add(subTaskDyn);
            bizDataBoIdSet.add(dataPkId);
        }
        return new ArrayList<>(bizDataBoIdSet);
    }

    /**
     * Collects the rows of every data id in the batch; ids missing from the map add nothing.
     */
    protected List<DynamicObject> buildBatchSubTaskDynList(Map<Object, List<DynamicObject>> subTaskDynGroupMap,
            Set<Object> bizBoIdSet) {
        List<DynamicObject> batchSubTaskDynList = new ArrayList<>(10);
        subTaskDynGroupMap.forEach((bizBoId, subTaskDynList) -> {
            if (!bizBoIdSet.contains(bizBoId)) {
                return;
            }
            batchSubTaskDynList.addAll(subTaskDynList);
        });
        return batchSubTaskDynList;
    }

    /**
     * Migration-cache rows exist only for sources other than FILE_IMPORT; they are keyed by the id
     * of their filetask sub-task, and the first row wins when several share one.
     */
    protected Map<Long, DynamicObject> getMigrationDataDynMap(List<DynamicObject> canExecuteSubDynList,
            FileImportConfigBo fileImportConfigBo) {
        List<Long> subTaskIdList = canExecuteSubDynList.stream()
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(subTaskIdList) || fileImportConfigBo == null
                || StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue())) {
            return new HashMap<>();
        }
        DynamicObject[] migrationDataDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("filetask.id", "in", subTaskIdList)
                });
        if (ObjectUtils.isEmpty(migrationDataDynArr)) {
            return new HashMap<>();
        }
        return Arrays.stream(migrationDataDynArr)
                .collect(Collectors.toMap(dyn -> dyn.getLong("filetask.id"), dyn -> dyn,
                        (key1, key2) -> key1));
    }

    /**
     * Appends a reference to the row's filetask sub-task to its reltask collection and sets
     * reltaskcount to the new size; a row that already held one link ends with two links and a
     * count of 2.
     */
    private void buildRelTask(List<DynamicObject> migrationDynList) {
        if (CollectionUtils.isEmpty(migrationDynList)) {
            return;
        }
        for (DynamicObject migrationDyn : migrationDynList) {
            MulBasedataDynamicObjectCollection relTaskDynCol = (MulBasedataDynamicObjectCollection) migrationDyn
                    .getDynamicObjectCollection("reltask");
            DynamicObjectType dynamicObjectType = relTaskDynCol.getDynamicObjectType();
            DynamicObject mulBaseDyn = new DynamicObject(dynamicObjectType);
            DynamicObject relSubTaskDyn = fileImportSubTaskEntityService.generateEmptyDynamicObject();
            relSubTaskDyn.set("id", migrationDyn.getLong("filetask.id"));
            mulBaseDyn.set("fbasedataid", relSubTaskDyn);
            relTaskDynCol.add(mulBaseDyn);
            migrationDyn.set("reltaskcount", relTaskDynCol.size());
        }
    }
}
