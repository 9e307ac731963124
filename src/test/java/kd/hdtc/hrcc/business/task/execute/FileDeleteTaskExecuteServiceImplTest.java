package kd.hdtc.hrcc.business.task.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileImportService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

/**
 * 删除任务：移除导入任务挂到业务数据上的文件
 */
class FileDeleteTaskExecuteServiceImplTest extends AccountTestBase {

    private final IFileImportTaskDomainService taskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);
    private final IFileImportService fileImportService = ServiceFactory.getService(IFileImportService.class);
    private long configId;
    private DynamicObject task;
    private final Map<String, Long> personIds = new HashMap<>();

    private void importFiles(FileFieldTypeEnum docFieldType, String docFieldNumber) throws InterruptedException {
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
        List<FileImportAttachmentInfo> files = Arrays.asList(upload("emp.zip"), upload("map.xlsx"));
        FileImportUtils.fileImportUnZip(files, "EMP_ATT", task.getPkValue());
        @SuppressWarnings("unchecked")
        List<FileImportExcelTempBean> rows = (List<FileImportExcelTempBean>) FileImportUtils.getFileImportExcelTempInfoMap(
                getClass().getResourceAsStream("/fileimport/map.xlsx"),
                ServiceFactory.getService(IFileImportConfigDomainService.class).getConfigBoById(configId)).get("fileImportExcelTempBeanList");
        taskDomainService.fileImportTaskProcessing(configId, task.getLong("id"), files, rows);
        waitJob();
    }

    private DynamicObject waitJob() throws InterruptedException {
        TaskInfo job = ScheduleServiceHelper.queryTask(loadTask().getString("taskid"));
        for (int i = 0; i < 200 && !job.isTaskEnd(); i++) {
            Thread.sleep(50L);
        }
        assertEquals(TaskInfo.COMPLETED, job.getStatus(), job.getFailureReason());
        return loadTask();
    }

    private FileImportAttachmentInfo upload(String name) {
        return new FileImportAttachmentInfo(name, TempFileCacheDownloadable.saveAsUrl(name, getClass().getResourceAsStream("/fileimport/" + name)));
    }

    private DynamicObject loadTask() {
        return ServiceFactory.getService(IFileImportTaskEntityService.class)
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", task.getPkValue())})[0];
    }

    private DynamicObject person(String number) {
        return CommonEntityServiceFactory.getEntityService("tst_fileperson")
                .loadDynamicObjectArray(new QFilter[] {new QFilter("number", "=", number)})[0];
    }

    /**
     * 按作业的做法从子任务构造文件字段信息
     */
    private List<FileImportFileFieldInfoBo> fieldInfos(DynamicObject[] subTasks) {
        FileImportConfigBo config = ServiceFactory.getService(IFileImportConfigDomainService.class).getConfigBoById(configId);
        List<FileImportFileFieldInfoBo> infos = new ArrayList<>();
        for (DynamicObject subTask : subTasks) {
            FileImportSubSceneBo subScene = config.getFileImportSubSceneList().stream()
                    .filter(bo -> bo.getSubSceneId() == subTask.getLong("scene.id")).findFirst().get();
            infos.add(FileImportCommonUtils.getFileFieldInfoBoBySubTask(subTask, config, subScene,
                    FileImportTaskTypeEnum.DELETE.getType(), subTask.get("datapkid")));
        }
        return infos;
    }

    /**
     * 各字段处理服务查到的文件名：字段 -> 单据 id -> 文件名；validDeleteFile 报出的已不存在的文件（组合文件名）加入 missingFiles
     */
    private Map<String, Object> fileLists(List<String> missingFiles) {
        DynamicObject[] subTasks = taskDomainService.getSubTasksByTaskId(task.getLong("id"));
        List<FileImportFileFieldInfoBo> infos = fieldInfos(subTasks);
        DynamicObject[] records = fileImportService.getBizDataDynArr("tst_fileperson",
                new HashSet<>(Arrays.asList("id", "photo", "attachments")), new HashSet<>(personIds.values()));
        Map<String, Object> lists = new TreeMap<>();
        for (int i = 0; i < subTasks.length; i++) {
            IFileFieldDealService service = FileImportFieldDealServiceFactory.getServiceByType(fileImportService.getFileFieldTypeEnum(subTasks[i]));
            lists.put(infos.get(i).getFiledNumber(), service.queryFileList(infos.get(i), records));
            for (FileImportDelValidBean bean : service.validDeleteFile(Collections.singletonList(infos.get(i)))) {
                assertEquals(FileImportTipsEnum.FILE_NOT_EXIST_DEL_ERROR.getInfo(), bean.getErrMsg());
                missingFiles.add(bean.getFileName());
            }
        }
        return lists;
    }

    private Map<Long, List<String>> files(String file1001, String file1002) {
        Map<Long, List<String>> files = new HashMap<>();
        files.put(personIds.get("1001"), file1001 == null ? Collections.emptyList() : Collections.singletonList(file1001));
        files.put(personIds.get("1002"), file1002 == null ? Collections.emptyList() : Collections.singletonList(file1002));
        return files;
    }

    /**
     * 导入后派发删除作业并等其结束：任务记下删除作业并完成，子任务仍为成功
     */
    private void deleteAndWait() throws InterruptedException {
        String importJob = loadTask().getString("taskid");
        ServiceFactory.getService(IFileImportFileOpApplicationService.class).generateFileDeleteJob(Collections.singletonList(task.getLong("id")));
        DynamicObject saved = waitJob();
        assertNotEquals(importJob, saved.getString("taskid"));
        assertEquals(FileImportTaskDealStatusEnum.COMPLETE.getStatus(), saved.getString("taskstatus"));
        assertTrue(saved.getDynamicObjectCollection("successentryentity").stream()
                .allMatch(row -> FileImportSubTaskDealStatusEnum.SUCCESS.getStatus().equals(row.getString("dealstatus"))));
    }

    @Test
    void deletePicturesAndPanelFiles() throws InterruptedException {
        importFiles(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        List<String> missing = new ArrayList<>();
        Map<String, Object> before = new TreeMap<>();
        before.put("attachmentpanel", files("contract_1001.pdf", "cv_1002.pdf"));
        before.put("photo", files("1001.jpg", "1002.jpg"));
        assertEquals(before, fileLists(missing));
        assertEquals(Collections.emptyList(), missing);
        DynamicObject panelSubTask = Arrays.stream(taskDomainService.getSubTasksByTaskId(task.getLong("id")))
                .filter(row -> "attachmentpanel".equals(row.getString("filednumber"))).findFirst().get();
        Set<String> panelKey = Collections.singleton(panelSubTask.getString("datapkid"));
        Set<String> panelFile = Collections.singleton(panelSubTask.getString("fileid"));
        assertEquals(panelSubTask.getString("fileuid"), fileImportService.queryAttachmentByEntityId("tst_fileperson",
                "attachmentpanel", panelKey, panelFile).get(panelSubTask.getString("datapkid")).getString("fnumber"));

        deleteAndWait();
        Map<String, Object> after = new TreeMap<>();
        after.put("attachmentpanel", new HashMap<>());
        after.put("photo", files(null, null));
        assertEquals(after, fileLists(missing));
        assertEquals(Arrays.asList("1001.jpg", "1002.jpg", "contract_1001.pdf", "cv_1002.pdf"), missing.stream().map(name -> name.substring(name.lastIndexOf("@") + 1)).sorted().collect(Collectors.toList()));
        assertTrue(fileImportService.queryAttachmentByEntityId("tst_fileperson", "attachmentpanel", panelKey, panelFile).isEmpty());
    }

    @Test
    void deleteAttachmentFieldFiles() throws InterruptedException {
        importFiles(FileFieldTypeEnum.ATTACHMENT_FIELD, "attachments");
        List<String> missing = new ArrayList<>();
        assertEquals(files("contract_1001.pdf", "cv_1002.pdf"), fileLists(missing).get("attachments"));

        deleteAndWait();
        Map<String, Object> after = new TreeMap<>();
        after.put("attachments", files(null, null));
        after.put("photo", files(null, null));
        assertEquals(after, fileLists(missing));
        assertEquals(Arrays.asList("1001.jpg", "1002.jpg", "contract_1001.pdf", "cv_1002.pdf"), missing.stream().map(name -> name.substring(name.lastIndexOf("@") + 1)).sorted().collect(Collectors.toList()));
        assertEquals(0, CommonEntityServiceFactory.getEntityService("bd_attachment").loadDynamicObjectArray(null).length);
    }
}
