/*
 * Tests the import job that binds files from uploaded zips to business data. Most tests build the
 * EMP_ATT fixture with prepare, run importAndWait, and check the task status, the sub task rows
 * and the files on each employee; assertTaskComplete and assertPhotos hold the shared checks. The
 * two nested plugin classes are installed by class name as the DOC sub scene's "singleplugin"
 * through setDocScenePlugin. One fails a single sub task; the other blocks the job so it can be
 * stopped and continued. headPictureReachesCurrentPersonProperty builds its own config and task
 * instead of calling prepare.
 */
package kd.hdtc.hrcc.business.task.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrcc.business.domain.fileimport.service.impl.PersonHeadPictureExecuteSubTaskEndSingleService;
import kd.hdtc.hrcc.business.task.handler.BizJobHandler;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.FileUtils;

/**
 * 导入任务：从 fileImportTaskProcessing 派发的作业把 zip 中的文件挂到业务数据上
 */
class FileImportTaskExecuteServiceImplTest extends FileImportTaskTestBase {

    /**
     * 子任务全部成功并记下文件id，任务已完成
     */
    private void assertTaskComplete(DynamicObject saved, int subTaskCount) {
        // Every row of successentryentity must be SUCCESS, and its fileid must exist in either the
        // attachment or the image file service, since picture and document files are kept in
        // different services. subTaskCount is 4 for map.xlsx (two photos, two documents) and 2 for
        // the other two sheets used here. The file name or file id serves as the failure message.
        assertEquals(FileImportTaskDealStatusEnum.COMPLETE.getStatus(), saved.getString("taskstatus"));
        List<DynamicObject> subTasks = saved.getDynamicObjectCollection("successentryentity");
        assertEquals(subTaskCount, subTasks.size());
        for (DynamicObject subTask : subTasks) {
            assertEquals(FileImportSubTaskDealStatusEnum.SUCCESS.getStatus(), subTask.getString("dealstatus"), subTask.getString("filename"));
            assertTrue(FileServiceFactory.getAttachmentFileService().exists(subTask.getString("fileid"))
                    || FileServiceFactory.getImageFileService().exists(subTask.getString("fileid")), subTask.getString("fileid"));
        }
    }

    private void assertPhotos(String entityNumber, String field) {
        for (String number : Arrays.asList("1001", "1002")) {
            // The stored path must end in "/<number>.jpg", e.g. "/1001.jpg", and the file must
            // exist in the image file service.
            String path = person(entityNumber, number).getString(field);
            assertTrue(path.endsWith("/" + number + ".jpg") && FileServiceFactory.getImageFileService().exists(path), path);
        }
    }

    @Test
    void importPicturesAndPanelFiles() throws InterruptedException {
        // One import fills both fields: each employee gets a photo, 1001 gets the panel file
        // contract_1001.pdf and 1002 gets cv_1002.pdf.
        prepare(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        DynamicObject saved = importAndWait("EMP_ATT", "map.xlsx");

        assertTaskComplete(saved, 4);
        assertPhotos("tst_fileperson", "photo");
        assertEquals(Collections.singletonList("contract_1001.pdf"), AttachmentServiceHelper.getAttachments("tst_fileperson",
                personIds.get("1001"), "attachmentpanel", false).stream().map(att -> att.get("name")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("cv_1002.pdf"), AttachmentServiceHelper.getAttachments("tst_fileperson",
                personIds.get("1002"), "attachmentpanel", false).stream().map(att -> att.get("name")).collect(Collectors.toList()));
    }

    /**
     * 两个 zip 中同名的文件各挂到自己那一行的员工上
     */
    @Test
    void sameFileNameInTwoZipsKeepsEachRowsFile() throws InterruptedException, IOException {
        prepare(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        // File content, not the shared name, tells the two files apart: 1001's single attachment
        // must read "cv of 1001" and 1002's must read "cv of 1002".
        assertTaskComplete(importAndWait("EMP_ATT", "map_twozips.xlsx", "staff_docs.zip", "extra_docs.zip"), 2);
        for (String number : Arrays.asList("1001", "1002")) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("tst_fileperson", personIds.get(number), "attachmentpanel", false);
            assertEquals(1, attachments.size());
            assertEquals("cv of " + number, new String(Files.readAllBytes(Paths.get(FileUtils.downloadFile(attachments.get(0).get("url").toString(), ".pdf")))));
        }
    }

    /**
     * 一条业务数据没有文件信息时，其余数据照常绑定图片并保存
     */
    @Test
    void pictureBindingSkipsRecordWithoutFile() {
        // Calls the picture binding directly, without a job. Both records are passed, but only
        // 1002 has field info, with file id "/img/1002.jpg", and its photo must end up holding
        // exactly that id even though the record before it has no file info.
        DynamicObject withoutFile = save("tst_fileperson", "number", "1001");
        DynamicObject withFile = save("tst_fileperson", "number", "1002");
        FileImportFileFieldInfoBo fieldInfoBo = new FileImportFileFieldInfoBo("EMP_ATT", "hrcc", "tst_fileperson", withFile.getLong("id"), 0L);
        fieldInfoBo.setFiledNumber("photo");
        FileImportFileFieldInfoBo.FileInfo fileInfo = new FileImportFileFieldInfoBo.FileInfo("emp.zip", "1002.jpg");
        fileInfo.setFileId("/img/1002.jpg");
        fieldInfoBo.getFileInfoList().add(fileInfo);
        FileImportFieldDealServiceFactory.getServiceByType(FileFieldTypeEnum.PICTURE).doBingingAttachment(
                Collections.singletonList(fieldInfoBo), Arrays.asList(withoutFile, withFile), new ArrayList<>());
        assertEquals("/img/1002.jpg", person("tst_fileperson", "1002").getString("photo"));
    }

    @Test
    void importAttachmentFieldFiles() throws InterruptedException {
        // The attachment field is a collection. Each employee must have exactly one row whose
        // fbasedataid points to an attachment record with the expected name and a URL present in
        // the attachment file service.
        prepare(FileFieldTypeEnum.ATTACHMENT_FIELD, "attachments");
        DynamicObject saved = importAndWait("EMP_ATT", "map.xlsx");

        assertTaskComplete(saved, 4);
        for (String[] numberFile : new String[][] {{"1001", "contract_1001.pdf"}, {"1002", "cv_1002.pdf"}}) {
            List<DynamicObject> rows = person("tst_fileperson", numberFile[0]).getDynamicObjectCollection("attachments");
            assertEquals(1, rows.size());
            DynamicObject attachment = rows.get(0).getDynamicObject("fbasedataid");
            assertEquals(numberFile[1], attachment.getString("name"));
            assertTrue(FileServiceFactory.getAttachmentFileService().exists(attachment.getString("url")));
        }
    }

    @Test
    void headPictureReachesCurrentPersonProperty() throws InterruptedException {
        // Without prepare, configId and task are set here, before importAndWait, because
        // startImport reads both; personIds stays empty. The HEAD sub scene writes
        // hrpi_person.headsculpture and names PersonHeadPictureExecuteSubTaskEndSingleService as
        // its end plugin.
        configId = (Long) save("hrcc_fileimportconfig", "number", "PERSON_HEAD", "name", "人员头像",
                "entitynumber", "hrpi_person", "keyfield", "hrpi_person.number").getPkValue();
        save("hrcc_fileimpsubcfg", "config", configId, "number", "HEAD", "name", "头像", "specialide", "HEAD",
                "fieldtype", FileFieldTypeEnum.PICTURE.getType(), "fieldnumber", "headsculpture", "num", 1, "format", "jpg",
                "singleplugin", PersonHeadPictureExecuteSubTaskEndSingleService.class.getName());
        // Each person gets a non-current property row holding "/old.jpg" and a current row with no
        // picture, so the check can tell which rows the import changed.
        for (String number : Arrays.asList("1001", "1002")) {
            Object personId = save("hrpi_person", "number", number).getPkValue();
            save("hrpi_pernontsprop", "person", personId, "iscurrentversion", false, "headsculpture", "/old.jpg");
            save("hrpi_pernontsprop", "person", personId, "iscurrentversion", true);
        }
        task = save("hrcc_fileimporttask", "number", "T002", "name", "人员头像导入", "tasktype", FileImportTaskTypeEnum.IMPORT.getType());

        assertTaskComplete(importAndWait("PERSON_HEAD", "map_person.xlsx"), 2);
        assertPhotos("hrpi_person", "headsculpture");
        // A current row must carry the same path as its person's headsculpture; a non-current row
        // must still hold "/old.jpg".
        for (DynamicObject prop : CommonEntityServiceFactory.getEntityService("hrpi_pernontsprop").loadDynamicObjectArray(null)) {
            String expected = prop.getBoolean("iscurrentversion") ? prop.getDynamicObject("person").getString("headsculpture") : "/old.jpg";
            assertEquals(expected, prop.getString("headsculpture"));
        }
    }

    /**
     * 第一次执行时停在后置插件里，直到作业被停止
     */
    public static class BlockingEndService implements IFileImportExecuteSubTaskEndSingleService {

        /**
         * Static because the plugin is configured only by class name, so the test reaches the
         * running instance's latch through the class. It must be set before the import starts, or
         * executeEndTask fails on a null latch.
         */
        static CountDownLatch entered;

        @Override
        public void executeEndTask(List<DynamicObject> subTaskList, List<FileImportSubTaskResultBean> resultBeanList) {
            // Only the first call blocks: the count drops from 1 to 0, so the run started by
            // continueTask passes straight through. The 30 s sleep outlasts the test's 10 s wait.
            // If the thread is interrupted, the InterruptedException becomes the cause of an
            // IllegalStateException, which the stop test expects to find in the task's errorlog.
            if (entered.getCount() > 0) {
                entered.countDown();
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException e) {
                    throw new IllegalStateException("stopped", e);
                }
            }
        }
    }

    private void setDocScenePlugin(Class<?> pluginClass) {
        // Looks up the DOC sub scene that prepare created, so it must run after prepare and before
        // the import; [0] throws when no DOC row exists.
        DynamicObject docScene = CommonEntityServiceFactory.getEntityService("hrcc_fileimpsubcfg")
                .loadDynamicObjectArray(new QFilter[] {new QFilter("number", "=", "DOC")})[0];
        docScene.set("singleplugin", pluginClass.getName());
        save(docScene);
    }

    /**
     * 判 contract_1001.pdf 的子任务失败
     */
    public static class FailingEndService implements IFileImportExecuteSubTaskEndSingleService {

        @Override
        public void executeEndTask(List<DynamicObject> subTaskList, List<FileImportSubTaskResultBean> resultBeanList) {
            // The two lists are read in parallel, index i of one belonging to index i of the
            // other. Only the result for contract_1001.pdf is failed, with the message "合同未签字".
            for (int i = 0; i < subTaskList.size(); i++) {
                if ("contract_1001.pdf".equals(subTaskList.get(i).getString("filename"))) {
                    resultBeanList.get(i).fail("合同未签字");
                }
            }
        }
    }

    @Test
    void endPluginFailureMarksOnlyItsSubTask() throws InterruptedException {
        // Only the contract_1001.pdf row may differ in dealstatus from the other three, and the
        // task is flagged as having failed data. Among the fail rows, only those of type
        // EXECUTE_FAIL are counted; exactly one must remain, naming that file and the plugin's
        // message.
        prepare(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        setDocScenePlugin(FailingEndService.class);
        DynamicObject saved = importAndWait("EMP_ATT", "map.xlsx");

        assertTrue(saved.getBoolean("hasfaildata"));
        assertEquals("1001.jpg=1, 1002.jpg=1, contract_1001.pdf=0, cv_1002.pdf=1", saved.getDynamicObjectCollection("successentryentity").stream()
                .map(row -> row.getString("filename") + "=" + row.getString("dealstatus")).sorted().collect(Collectors.joining(", ")));
        List<DynamicObject> failRows = saved.getDynamicObjectCollection("failentryentity").stream()
                .filter(row -> FileImportFailTypeEnum.EXECUTE_FAIL.getValue().equals(row.getString("failtype"))).collect(Collectors.toList());
        assertEquals(1, failRows.size());
        assertEquals(Arrays.asList("contract_1001.pdf", "合同未签字"), Arrays.asList(failRows.get(0).getString("failfilename"), failRows.get(0).getString("failmsg")));
    }

    @Test
    void stopRunningJobThenContinue() throws InterruptedException {
        // Waiting up to 10 s on the latch makes sure the job is inside the blocking plugin, and so
        // still RUNNING, before it is stopped.
        prepare(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        setDocScenePlugin(BlockingEndService.class);
        BlockingEndService.entered = new CountDownLatch(1);
        startImport("EMP_ATT", "map.xlsx");
        assertTrue(BlockingEndService.entered.await(10, TimeUnit.SECONDS));
        String jobId = loadTask().getString("taskid");
        assertEquals(TaskInfo.RUNNING, ScheduleServiceHelper.queryTask(jobId).getStatus());

        // The schedule status must be ABORTED right after stopJob, but the task record may change
        // later, hence the polling below.
        BizJobHandler.stopJob(jobId);
        assertEquals(TaskInfo.ABORTED, ScheduleServiceHelper.queryTask(jobId).getStatus());
        DynamicObject stopped = loadTask();
        // Polls at most 600 times at 50 ms, about 30 s, and stops early once the record shows
        // ABORTED; if it never does, the assertion after the loop fails.
        for (int i = 0; i < 600 && !FileImportTaskDealStatusEnum.ABORTED.getStatus().equals(stopped.getString("taskstatus")); i++) {
            Thread.sleep(50L);
            stopped = loadTask();
        }
        assertEquals(FileImportTaskDealStatusEnum.ABORTED.getStatus(), stopped.getString("taskstatus"));
        assertTrue(stopped.getString("errorlog").contains("InterruptedException"), stopped.getString("errorlog"));
        assertEquals(FileImportTaskDealStatusEnum.ABORTED.getName(),
                taskDomainService.getAllValidTaskInfoList(null, 0, 10).getTaskList().get(0).getTaskStatusName());
        // After the stop, no row of successentryentity may hold a result: all must stay
        // UN_EXECUTE.
        assertTrue(stopped.getDynamicObjectCollection("successentryentity").stream().allMatch(row -> FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus().equals(row.getString("dealstatus"))));

        // continueTask starts a new job, whose id is reread from the task. The latch is already at
        // zero, so this run completes. Each employee must still have exactly one panel attachment,
        // not two.
        taskDomainService.continueTask(task.getLong("id"));
        DynamicObject saved = waitJob(loadTask().getString("taskid"));
        assertTaskComplete(saved, 4);
        assertPhotos("tst_fileperson", "photo");
        assertEquals(1, AttachmentServiceHelper.getAttachments("tst_fileperson", personIds.get("1001"), "attachmentpanel", false).size());
        assertEquals(1, AttachmentServiceHelper.getAttachments("tst_fileperson", personIds.get("1002"), "attachmentpanel", false).size());
    }
}
