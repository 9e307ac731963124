/*
 * Shared fixture for the import and delete task tests. prepare saves the EMP_ATT config, its PHOTO
 * and DOC sub scenes, two employees and an import task. startImport does what the import page does
 * with zips and a mapping sheet from the /fileimport test resources and hands them to
 * fileImportTaskProcessing, after which the task's taskid is read as the dispatched job id.
 * waitJob waits on that job and returns the reloaded task. configId and task must be set, by
 * prepare or by the test itself, before startImport runs.
 */
package kd.hdtc.hrcc.business.task.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

/**
 * 导入、删除任务测试的样例：配置、员工、导入任务，像导入界面一样发起导入并等作业结束
 */
abstract class FileImportTaskTestBase extends AccountTestBase {

    protected final IFileImportTaskDomainService taskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);

    protected long configId;
    protected DynamicObject task;
    /**
     * Maps an employee number such as "1001" to the primary key of its tst_fileperson row.
     */
    protected final Map<String, Long> personIds = new HashMap<>();

    /**
     * 场景 EMP_ATT：照片子场景（图片字段）与合同子场景（给定类型的文件字段）；两名员工
     */
    protected void prepare(FileFieldTypeEnum docFieldType, String docFieldNumber) {
        // The PHOTO sub scene is fixed to the picture field photo, with num 1 and formats jpg and
        // png. The DOC sub scene accepts only pdf and takes its field type and field number from
        // the caller, so the same fixture serves both panel and attachment-field tests.
        configId = (Long) save("hrcc_fileimportconfig", "number", "EMP_ATT", "name", "员工附件",
                "entitynumber", "tst_fileperson", "keyfield", "tst_fileperson.number").getPkValue();
        save("hrcc_fileimpsubcfg", "config", configId, "number", "PHOTO", "name", "照片", "specialide", "PHOTO",
                "fieldtype", FileFieldTypeEnum.PICTURE.getType(), "fieldnumber", "photo", "num", 1, "format", "jpg,png");
        save("hrcc_fileimpsubcfg", "config", configId, "number", "DOC", "name", "合同", "specialide", "DOC",
                "fieldtype", docFieldType.getType(), "fieldnumber", docFieldNumber, "format", "pdf");
        for (String number : Arrays.asList("1001", "1002")) {
            personIds.put(number, (Long) save("tst_fileperson", "number", number).getPkValue());
        }
        task = save("hrcc_fileimporttask", "number", "T001", "name", "员工附件导入", "tasktype", FileImportTaskTypeEnum.IMPORT.getType());
    }

    /**
     * 像导入界面一样上传 zip 与映射表并处理任务，再等派发的导入作业结束
     */
    protected DynamicObject importAndWait(String configNumber, String sheet, String... zips) throws InterruptedException {
        // The job id is read only after startImport, since processing the task is what records it.
        startImport(configNumber, sheet, zips);
        return waitJob(loadTask().getString("taskid"));
    }

    /**
     * 不给 zip 时上传 emp.zip
     */
    protected void startImport(String configNumber, String sheet, String... zips) {
        List<FileImportAttachmentInfo> files = new ArrayList<>();
        // With no zips given, emp.zip is used. Each zip is bound to attachmentpanelap of
        // hrcc_fileimporttaskop under "/hrcc/zip/<name>" and also saved to the temp-file cache.
        // The sheet is added last, after all zips.
        for (String zip : zips.length == 0 ? new String[] {"emp.zip"} : zips) {
            Map<String, Object> zipAttachment = new HashMap<>();
            zipAttachment.put("name", zip);
            zipAttachment.put("url", "/hrcc/zip/" + zip);
            AttachmentServiceHelper.upload("hrcc_fileimporttaskop", task.getPkValue(), "attachmentpanelap", Collections.singletonList(zipAttachment));
            files.add(upload(zip));
        }
        files.add(upload(sheet));
        FileImportUtils.fileImportUnZip(files, configNumber, task.getPkValue());
        @SuppressWarnings("unchecked")
        List<FileImportExcelTempBean> rows = (List<FileImportExcelTempBean>) FileImportUtils.getFileImportExcelTempInfoMap(
                getClass().getResourceAsStream("/fileimport/" + sheet),
                ServiceFactory.getService(IFileImportConfigDomainService.class).getConfigBoById(configId)).get("fileImportExcelTempBeanList");
        // The sheet is opened again from the resources and parsed against the config loaded by
        // configId.
        taskDomainService.fileImportTaskProcessing(configId, task.getLong("id"), files, rows);
    }

    protected DynamicObject waitJob(String jobId) throws InterruptedException {
        // Checks up to 600 times at 50 ms, about 30 s, then requires the job status to be
        // COMPLETED, with the job's failure reason as the message.
        TaskInfo job = ScheduleServiceHelper.queryTask(jobId);
        for (int i = 0; i < 600 && !job.isTaskEnd(); i++) {
            Thread.sleep(50L);
        }
        assertEquals(TaskInfo.COMPLETED, job.getStatus(), job.getFailureReason());
        return loadTask();
    }

    private FileImportAttachmentInfo upload(String name) {
        // Each call opens the resource anew, so the same file can be uploaded more than once.
        return new FileImportAttachmentInfo(name, TempFileCacheDownloadable.saveAsUrl(name, getClass().getResourceAsStream("/fileimport/" + name)));
    }

    protected DynamicObject loadTask() {
        // Reloads the task by its primary key so that changes made by the job are seen; the task
        // field keeps the values it had when it was saved.
        return ServiceFactory.getService(IFileImportTaskEntityService.class)
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", task.getPkValue())})[0];
    }

    protected DynamicObject person(String entityNumber, String number) {
        // Takes the first row with that number; [0] throws ArrayIndexOutOfBoundsException when
        // none exists.
        return CommonEntityServiceFactory.getEntityService(entityNumber)
                .loadDynamicObjectArray(new QFilter[] {new QFilter("number", "=", number)})[0];
    }
}
