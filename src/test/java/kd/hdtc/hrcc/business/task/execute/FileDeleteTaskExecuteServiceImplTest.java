/*
 * Tests the delete job that removes the files an import task bound to business data. Each test
 * builds the EMP_ATT fixture with prepare and imports emp.zip with importAndWait. It then starts
 * the delete job through deleteAndWait and checks the per-person file lists, the file services and
 * the not-found report of validDeleteFile. fileFieldInfos rebuilds one field file info per sub
 * task of the current task, so fileLists and notFoundFiles only work after an import has created
 * sub tasks. The expected maps come from byPerson, keyed by the ids prepare stored for employees
 * 1001 and 1002.
 */
package kd.hdtc.hrcc.business.task.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileImportService;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentFieldDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.common.enums.EntityFieldSourceEnum;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;

import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

/**
 * 删除任务：删除导入任务挂到业务数据上的文件；删除前后业务数据上的文件
 */
class FileDeleteTaskExecuteServiceImplTest extends FileImportTaskTestBase {

    /**
     * 由导入任务的子任务得到各文件的字段文件信息（与删除任务相同）
     */
    private List<FileImportFileFieldInfoBo> fileFieldInfos() {
        // Sub scenes are indexed by id so each sub task can find its own through its "scene.id".
        // Every info is built with the DELETE task type and the sub task's datapkid. After the
        // EMP_ATT import this gives four infos, two for the photo field and two for the document
        // field. Collectors.toMap throws IllegalStateException on a repeated sub scene id.
        FileImportConfigBo configBo = ServiceFactory.getService(IFileImportConfigDomainService.class).getConfigBoById(configId);
        Map<Long, FileImportSubSceneBo> subScenes = configBo.getFileImportSubSceneList().stream()
                .collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, Function.identity()));
        return Arrays.stream(taskDomainService.getSubTasksByTaskId(task.getLong("id")))
                .map(subTask -> FileImportCommonUtils.getFileFieldInfoBoBySubTask(subTask, configBo, subScenes.get(subTask.getLong("scene.id")),
                        FileImportTaskTypeEnum.DELETE.getType(), subTask.get("datapkid")))
                .collect(Collectors.toList());
    }

    private Map<Long, List<String>> fileLists(FileFieldTypeEnum fieldType, String fieldNumber) {
        // Only the first info for the field number is passed on. findFirst().get() throws
        // NoSuchElementException when no sub task has that field, for example before any import.
        // The file list is asked over the tst_fileperson rows loaded with a null filter and comes
        // back keyed by row id, the same keys byPerson uses.
        FileImportFileFieldInfoBo fieldInfo = fileFieldInfos().stream()
                .filter(info -> fieldNumber.equals(info.getFiledNumber())).findFirst().get();
        return FileImportFieldDealServiceFactory.getServiceByType(fieldType).queryFileList(fieldInfo,
                CommonEntityServiceFactory.getEntityService("tst_fileperson").loadDynamicObjectArray(null));
    }

    private Map<Long, List<String>> byPerson(List<String> files1001, List<String> files1002) {
        // A HashMap, so the comparison ignores key order, while each list is compared in order,
        // e.g. old.pdf before contract_1001.pdf.
        Map<Long, List<String>> fileLists = new HashMap<>();
        fileLists.put(personIds.get("1001"), files1001);
        fileLists.put(personIds.get("1002"), files1002);
        return fileLists;
    }

    /**
     * 发起删除作业并等它结束：任务记下删除作业，已完成
     */
    private void deleteAndWait() throws InterruptedException {
        // The job id is read both before and after generateFileDeleteJob. The assertNotEquals
        // proves the delete run wrote a new job id into the task, so waitJob waits on the delete
        // job and not on the already finished import job. Reading importJob after the call would
        // make that check meaningless.
        String importJob = loadTask().getString("taskid");
        ServiceFactory.getService(IFileImportFileOpApplicationService.class).generateFileDeleteJob(Collections.singletonList(task.getLong("id")));
        String deleteJob = loadTask().getString("taskid");
        assertNotEquals(importJob, deleteJob);
        assertEquals(FileImportTaskDealStatusEnum.COMPLETE.getStatus(), waitJob(deleteJob).getString("taskstatus"));
    }

    private List<String> notFoundFiles(FileFieldTypeEnum fieldType, String fieldNumber) {
        IFileFieldDealService dealService = FileImportFieldDealServiceFactory.getServiceByType(fieldType);
        List<FileImportDelValidBean> invalid = dealService.validDeleteFile(fileFieldInfos().stream()
                .filter(info -> fieldNumber.equals(info.getFiledNumber())).collect(Collectors.toList()));
        // validDeleteFile returns a bean only for a file it cannot find, and each must carry the
        // file-not-exist message. The kept name is the part after the last '@', e.g. a name ending
        // in "@cv_1002.pdf" gives "cv_1002.pdf"; a name without '@' stays whole because
        // lastIndexOf gives -1. Sorting lets callers compare against a fixed ordered list.
        invalid.forEach(bean -> assertEquals(FileImportTipsEnum.FILE_NOT_EXIST_DEL_ERROR.getInfo(), bean.getErrMsg()));
        // 文件名为组合名：子场景标识、工号、uid、原文件名
        return invalid.stream().map(bean -> bean.getFileName().substring(bean.getFileName().lastIndexOf('@') + 1)).sorted().collect(Collectors.toList());
    }

    @Test
    void deletePicturesAndPanelFiles() throws InterruptedException {
        // Photo files live in the image file service and panel files in the attachment file
        // service, so both are checked after the delete. Before deleting, nothing is missing for
        // the photo field. queryAttachmentByEntityId, given both ids but only 1001's panel URL,
        // must return only 1001's id.
        prepare(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        importAndWait("EMP_ATT", "map.xlsx");
        assertEquals(byPerson(Collections.singletonList("1001.jpg"), Collections.singletonList("1002.jpg")),
                fileLists(FileFieldTypeEnum.PICTURE, "photo"));
        assertEquals(byPerson(Collections.singletonList("contract_1001.pdf"), Collections.singletonList("cv_1002.pdf")),
                fileLists(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel"));
        assertEquals(Collections.emptyList(), notFoundFiles(FileFieldTypeEnum.PICTURE, "photo"));
        IFileImportService fileImportService = ServiceFactory.getService(IFileImportService.class);
        // Taken before the delete, since afterwards the panel holds no attachment to read the URL
        // from.
        String panelFile = AttachmentServiceHelper.getAttachments("tst_fileperson", personIds.get("1001"), "attachmentpanel", false).get(0).get("url").toString();
        assertEquals(Collections.singleton(personIds.get("1001").toString()), fileImportService.queryAttachmentByEntityId("tst_fileperson", "attachmentpanel",
                new HashSet<>(Arrays.asList(personIds.get("1001").toString(), personIds.get("1002").toString())), Collections.singleton(panelFile)).keySet());
        // Read before the delete because the job empties the field, and the path is still needed
        // to check that the image file is gone.
        String photo = person("tst_fileperson", "1001").getString("photo");

        deleteAndWait();
        // The two field types report emptiness differently: the picture field still gives an entry
        // per person with an empty list, while the panel gives an empty map.
        assertEquals(byPerson(Collections.emptyList(), Collections.emptyList()), fileLists(FileFieldTypeEnum.PICTURE, "photo"));
        assertEquals(Collections.emptyMap(), fileLists(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel"));
        assertFalse(FileServiceFactory.getImageFileService().exists(photo));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(panelFile));
        // Once the files are gone, every file name the import bound is reported as not found, for
        // both fields.
        assertEquals(Arrays.asList("1001.jpg", "1002.jpg"), notFoundFiles(FileFieldTypeEnum.PICTURE, "photo"));
        assertEquals(Arrays.asList("contract_1001.pdf", "cv_1002.pdf"), notFoundFiles(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel"));
    }

    @Test
    void panelFileFoundByItsDownloadUrl() throws UnsupportedEncodingException {
        // Needs no import: the panel attachment is uploaded directly, with a space in its path.
        // URLEncoder encodes form style, so "/tst/cv 1001.pdf" becomes "%2Ftst%2Fcv+1001.pdf" in
        // the download URL. The query must still match that URL to the stored path and return
        // 1001's id.
        prepare(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", "cv 1001.pdf");
        attachment.put("url", "/tst/cv 1001.pdf");
        AttachmentServiceHelper.upload("tst_fileperson", personIds.get("1001"), "attachmentpanel", Collections.singletonList(attachment));
        String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + URLEncoder.encode("/tst/cv 1001.pdf", "UTF-8");
        Set<String> dataIds = Collections.singleton(personIds.get("1001").toString());
        assertEquals(dataIds, ServiceFactory.getService(IFileImportService.class)
                .queryAttachmentByEntityId("tst_fileperson", "attachmentpanel", dataIds, Collections.singleton(downloadUrl)).keySet());
    }

    @Test
    void deleteAttachmentFieldFilesKeepsOthers() throws InterruptedException {
        // An attachment bound to 1001 before the import stands for a file the import does not own;
        // the delete must remove only what the import added.
        prepare(FileFieldTypeEnum.ATTACHMENT_FIELD, "attachments");
        AttDto old = new AttDto();
        old.setPath("/old/old.pdf");
        old.setAttKey("attachments");
        old.setFileName("old.pdf");
        AttachmentServiceHelper.bindingAttachment(AttachmentServiceHelper.genBindingParam("tst_fileperson",
                personIds.get("1001").toString(), Collections.singletonList(old)));
        importAndWait("EMP_ATT", "map.xlsx");
        // 1001 lists the pre-existing old.pdf first, then the imported contract.
        assertEquals(byPerson(Arrays.asList("old.pdf", "contract_1001.pdf"), Collections.singletonList("cv_1002.pdf")),
                fileLists(FileFieldTypeEnum.ATTACHMENT_FIELD, "attachments"));
        // Taken from 1002's single attachment row before the delete, so its URL can be checked
        // against the attachment file service afterwards.
        DynamicObject imported = person("tst_fileperson", "1002").getDynamicObjectCollection("attachments").get(0).getDynamicObject("fbasedataid");

        deleteAndWait();
        assertEquals(byPerson(Collections.singletonList("old.pdf"), Collections.emptyList()), fileLists(FileFieldTypeEnum.ATTACHMENT_FIELD, "attachments"));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(imported.getString("url")));
        // A bd_attachment count of 1 with a null filter means the imported records are gone and
        // only old.pdf's record remains.
        assertEquals(1, CommonEntityServiceFactory.getEntityService("bd_attachment").count(null));
        // old.pdf is not reported, because the sub tasks name only the imported files.
        assertEquals(Arrays.asList("contract_1001.pdf", "cv_1002.pdf"), notFoundFiles(FileFieldTypeEnum.ATTACHMENT_FIELD, "attachments"));
        assertTrue(ServiceFactory.getService(IFileImportService.class).getBizDataDynArr("tst_fileperson",
                Collections.singleton("attachments"), Collections.singleton(personIds.get("1002")))[0].getDynamicObjectCollection("attachments").isEmpty());
    }

    /**
     * 字段在实体的第二个分录中时，删除来源为分录
     */
    @Test
    void fieldInSecondEntryIsEntrySource() {
        // The factory result is cast, so the ATTACHMENT_FIELD service must be an
        // AttachmentFieldDealServiceImpl, or the test fails with ClassCastException.
        assertEquals(EntityFieldSourceEnum.ENTRY.getValue(), ((AttachmentFieldDealServiceImpl) FileImportFieldDealServiceFactory
                .getServiceByType(FileFieldTypeEnum.ATTACHMENT_FIELD)).getFieldSourceType("hrcc_fileimporttask", "failmsg"));
    }

    /**
     * 子任务的文件信息带子场景编码；没有临时文件与 zip 的子任务以文件后缀为格式
     */
    @Test
    void subTaskFileInfoHasSubSceneNumberAndSuffix() throws InterruptedException {
        prepare(FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        importAndWait("EMP_ATT", "map.xlsx");
        // prepare creates the sub scenes PHOTO and DOC, so the set collapses the four sub tasks of
        // emp.zip into these two numbers.
        assertEquals(new HashSet<>(Arrays.asList("PHOTO", "DOC")), fileFieldInfos().stream()
                .map(info -> info.getFileInfoList().get(0).getSubSceneNum()).collect(Collectors.toSet()));

        FileImportConfigBo configBo = ServiceFactory.getService(IFileImportConfigDomainService.class).getConfigBoById(configId);
        DynamicObject subTask = Arrays.stream(taskDomainService.getSubTasksByTaskId(task.getLong("id")))
                .filter(row -> "cv_1002.pdf".equals(row.getString("filename"))).findFirst().get();
        // The loaded row is changed in memory only and never saved. With no temp file and no zip
        // URL, the format must come from the file name suffix, "cv_1002.pdf" giving "pdf".
        subTask.set("tmpurl", "");
        subTask.set("zipurl", "");
        assertEquals("pdf", FileImportCommonUtils.getFileImportFieldInfoBo(subTask, configBo.getFileImportSubSceneList().stream()
                .collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, Function.identity())), "hrcc", task.getPkValue())
                .getFileInfoList().get(0).getFormat());
    }
}
