/*
 * Runs a zip-plus-mapping-sheet import through the task domain service. prepare saves scene
 * EMP_ATT with a photo and a contract sub-scene, two persons and an IMPORT task. importFiles
 * follows the import form's steps: attach the zip to the task, put zip and sheet into the
 * temp-file cache, unzip, read the sheet rows against the config, and call
 * fileImportTaskProcessing. The tests then inspect the task's success and fail entries, its
 * scheduled job, and the list and detail beans before and after that job ends. Zip and sheet come
 * from /fileimport/ on the classpath.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.FileUtils;

class FileImportTaskDomainServiceTest extends AccountTestBase {

    /**
     * Fetched when each test instance is created; prepare must run first in every test because it
     * fills the fields below.
     */
    private final IFileImportTaskDomainService taskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);

    /**
     * 场景 EMP_ATT：照片子场景（图片字段，1 个，jpg/png）与合同子场景（附件面板，pdf）；两名员工；一个导入任务
     */
    private long configId;
    /**
     * The task row saved by prepare; its primary key ties the zip attachment, the unzip step and
     * task processing together.
     */
    private DynamicObject task;
    /**
     * Maps each person number to its primary key for the datapkid assertions.
     */
    private final Map<String, Long> personIds = new HashMap<>();

    /**
     * PHOTO allows one jpg or png file bound to the photo field. DOC allows pdf files bound to the
     * attachment panel and sets no count.
     */
    private void prepare() {
        configId = (Long) save("hrcc_fileimportconfig", "number", "EMP_ATT", "name", "员工附件",
                "entitynumber", "tst_fileperson", "keyfield", "tst_fileperson.number").getPkValue();
        save("hrcc_fileimpsubcfg", "config", configId, "number", "PHOTO", "name", "照片", "specialide", "PHOTO",
                "fieldtype", FileFieldTypeEnum.PICTURE.getType(), "fieldnumber", "photo", "num", 1, "format", "jpg,png");
        save("hrcc_fileimpsubcfg", "config", configId, "number", "DOC", "name", "合同", "specialide", "DOC",
                "fieldtype", FileFieldTypeEnum.ATTACHMENT_PANEL.getType(), "fieldnumber", "attachmentpanel", "format", "pdf");
        for (String number : Arrays.asList("1001", "1002")) {
            personIds.put(number, (Long) save("tst_fileperson", "number", number).getPkValue());
        }
        task = save("hrcc_fileimporttask", "number", "T001", "name", "员工附件导入", "tasktype", FileImportTaskTypeEnum.IMPORT.getType());
    }

    /**
     * 像导入界面一样：上传 zip 与映射表，zip 挂到任务的附件面板，解压、读映射表后处理任务
     */
    private void importFiles(String sheet) {
        // The url given here is what each sub-task later records as zipurl.
        Map<String, Object> zipAttachment = new HashMap<>();
        zipAttachment.put("name", "emp.zip");
        zipAttachment.put("url", "/hrcc/zip/emp.zip");
        AttachmentServiceHelper.upload("hrcc_fileimporttaskop", task.getPkValue(), "attachmentpanelap", Collections.singletonList(zipAttachment));
        // The zip comes first, then the sheet; both are passed to unzip and to task processing.
        List<FileImportAttachmentInfo> files = Arrays.asList(upload("emp.zip"), upload(sheet));
        // Unzips under the scene number and the task's primary key.
        FileImportUtils.fileImportUnZip(files, "EMP_ATT", task.getPkValue());
        FileImportConfigBo configBo = ServiceFactory.getService(IFileImportConfigDomainService.class).getConfigBoById(configId);
        // The map returned holds Object values, so the row list under fileImportExcelTempBeanList
        // needs an unchecked cast.
        @SuppressWarnings("unchecked")
        List<FileImportExcelTempBean> rows = (List<FileImportExcelTempBean>) FileImportUtils.getFileImportExcelTempInfoMap(
                getClass().getResourceAsStream("/fileimport/" + sheet), configBo).get("fileImportExcelTempBeanList");
        taskDomainService.fileImportTaskProcessing(configId, task.getLong("id"), files, rows);
    }

    /**
     * Copies a classpath resource into the temp-file cache and pairs its name with the URL that
     * comes back.
     */
    private FileImportAttachmentInfo upload(String name) {
        return new FileImportAttachmentInfo(name, TempFileCacheDownloadable.saveAsUrl(name, getClass().getResourceAsStream("/fileimport/" + name)));
    }

    /**
     * Reloads the task by primary key to see the entries written by the service; [0] assumes the
     * row exists.
     */
    private DynamicObject loadTask() {
        return ServiceFactory.getService(IFileImportTaskEntityService.class)
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", task.getPkValue())})[0];
    }

    @Test
    void importFromZipAndSheet() {
        prepare();
        importFiles("map.xlsx");

        DynamicObject saved = loadTask();
        List<DynamicObject> subTasks = saved.getDynamicObjectCollection("successentryentity");
        // The four files of the zip become success entries in this order, each bound to the person
        // whose number matches.
        assertEquals(Arrays.asList("1001.jpg", "1002.jpg", "contract_1001.pdf", "cv_1002.pdf"),
                subTasks.stream().map(row -> row.getString("filename")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(personIds.get("1001"), personIds.get("1002"), personIds.get("1001"), personIds.get("1002")),
                subTasks.stream().map(row -> row.getLong("datapkid")).collect(Collectors.toList()));
        for (DynamicObject subTask : subTasks) {
            // Each entry's temp URL still resolves to cached content.
            assertNotNull(FileUtils.getCacheContentFromTempUrl(subTask.getString("tmpurl")), subTask.getString("filename"));
            assertEquals("/hrcc/zip/emp.zip", subTask.getString("zipurl"));
        }
        // Only VALID_FAIL entries are counted here, leaving other fail types aside.
        List<DynamicObject> failRows = saved.getDynamicObjectCollection("failentryentity").stream()
                .filter(row -> FileImportFailTypeEnum.VALID_FAIL.getValue().equals(row.getString("failtype"))).collect(Collectors.toList());
        assertEquals(1, failRows.size());
        assertEquals("missing.pdf", failRows.get(0).getString("failfilename"));
        // missing.pdf is listed on sheet row 9 but is not in the zip, so it fails with
        // FILE_NOT_EXIST_ERROR.
        assertEquals(9, failRows.get(0).getInt("rownum"));
        assertTrue(failRows.get(0).getString("failmsg").contains(FileImportTipsEnum.FILE_NOT_EXIST_ERROR.getInfo()));
        // Processing registers a schedule job whose id is stored in taskid.
        assertNotNull(ScheduleServiceHelper.queryTask(saved.getString("taskid")));
    }

    @Test
    void sheetOfAnotherConfigStopsImport() {
        prepare();
        // A sheet naming another config, OTHER_ATT, makes processing throw, and no success entries
        // are saved.
        HDTCBizException exception = assertThrows(HDTCBizException.class, () -> importFiles("map_other.xlsx"));
        assertTrue(exception.getMessage().contains("其他附件(OTHER_ATT)"), exception.getMessage());
        assertEquals(0, loadTask().getDynamicObjectCollection("successentryentity").size());
    }

    @Test
    void taskListAndDetail() throws InterruptedException {
        prepare();
        // Set to 1500 only while importing and put back to 50 in finally, so other tests see 50
        // even if the import throws; the reads that follow expect the task still EXECUTING.
        System.setProperty("hrcc.schedule.delay", "1500");
        try {
            importFiles("map.xlsx");
        } finally {
            System.setProperty("hrcc.schedule.delay", "50");
        }
        FileImportTaskData page = taskDomainService.getAllValidTaskInfoList(null, 0, 10);
        assertEquals(1, page.getTotal());
        FileImportTaskBean listed = page.getTaskList().get(0);
        assertEquals(FileImportTaskDealStatusEnum.EXECUTING.getName(), listed.getTaskStatusName());
        // While executing, the list shows 1 failure, 0 successes and progress 20, whereas the
        // detail below reports progress 0 at the same moment.
        assertEquals(Arrays.asList(1, 0L, 20), Arrays.asList(listed.getFailNum(), listed.getSuccessNum(), listed.getTaskProcess()));
        FileImportTaskBean detail = taskDomainService.getValidTaskInfoById(task.getLong("id"));
        assertEquals(FileImportTaskTypeEnum.IMPORT.getType(), detail.getTaskType());
        assertEquals(Arrays.asList(1, 0L, 0), Arrays.asList(detail.getFailNum(), detail.getSuccessNum(), detail.getTaskProcess()));

        // Waits up to 600 × 50 ms (about 30 s) for the job's end flag.
        TaskInfo job = ScheduleServiceHelper.queryTask(detail.getTaskId());
        for (int i = 0; i < 600 && !job.isTaskEnd(); i++) {
            Thread.sleep(50L);
        }
        listed = taskDomainService.getAllValidTaskInfoList(null, 0, 10).getTaskList().get(0);
        assertEquals(FileImportTaskDealStatusEnum.COMPLETE.getName(), listed.getTaskStatusName(), listed.getFailureReason());
        // After the job ends, both views agree: 1 failure, 4 successes, progress 100.
        assertEquals(Arrays.asList(1, 4L, 100), Arrays.asList(listed.getFailNum(), listed.getSuccessNum(), listed.getTaskProcess()));
        detail = taskDomainService.getValidTaskInfoById(task.getLong("id"));
        assertEquals(Arrays.asList(1, 4L, 100), Arrays.asList(detail.getFailNum(), detail.getSuccessNum(), detail.getTaskProcess()));
    }
}
