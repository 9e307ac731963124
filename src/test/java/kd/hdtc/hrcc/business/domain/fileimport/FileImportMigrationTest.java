/*
 * Runs the migration of file-import cache rows (hrcc_fileimpcachet) into import tasks, and then
 * the delete job that undoes it. Each test saves a per-source global setting
 * (hrcc_fileimportgconf) and scene configs for the target entities, adds sub-scenes for the file
 * fields, and writes cache rows that point at files in a temporary directory. The isopfile flag
 * and handleclass of that global setting decide here whether files are re-uploaded through the
 * nested plugin or bound at their stored paths. migrationAllSourceFile finishes its work in
 * background jobs, so tests poll completedTasks before checking bound fields, attachment panels
 * and cache-row statuses.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.sdk.hdtc.hrcc.fileimport.model.FileInfo;
import kd.sdk.hdtc.hrcc.fileimport.service.IFileMigrationService;

class FileImportMigrationTest extends AccountTestBase {

    /**
     * 客户的迁移上传插件：从旧系统（fileId 为其本地路径）读出文件，存入附件文件服务
     */
    public static class LegacyFileMigrationService implements IFileMigrationService {
        /**
         * Treats each FileInfo's fileId as a local path, reads that file and uploads it under
         * /hrcc/migration/<fileUid>/<fileName>. It returns a new FileInfo carrying the stored
         * path, with the same name, uid and size. With cacheRow's uid rule, photo.jpg is stored
         * under /hrcc/migration/uid-photo-jpg/.
         */
        @Override
        public List<FileInfo> upload(List<FileInfo> fileInfoList) {
            List<FileInfo> uploaded = new ArrayList<>();
            for (FileInfo fileInfo : fileInfoList) {
                try {
                    // One FileItem is sent per call, so the single returned path is taken with
                    // get(0).
                    String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem[] {new FileItem(fileInfo.getFileName(),
                            "/hrcc/migration/" + fileInfo.getFileUid() + "/" + fileInfo.getFileName(),
                            Files.newInputStream(Paths.get(fileInfo.getFileId())))}).get(0);
                    uploaded.add(new FileInfo(fileInfo.getFileName(), path, fileInfo.getFileUid(), fileInfo.getSize()));
                } catch (IOException e) {
                    // Rethrown unchecked, so a file that cannot be read ends the upload call for
                    // the whole list.
                    throw new UncheckedIOException(e);
                }
            }
            return uploaded;
        }
    }

    /**
     * Set at the start of each test; cacheRow writes into it, so it must be assigned before any
     * cache row is made.
     */
    private Path legacyDir;

    /**
     * Writes a file whose content is its own name, then saves an S_HR cache row for it. bizdataide
     * is the JSON {"number": key} used to find the target record, and filesuffix is the text after
     * the first dot. size is the real file size, fileuid is "uid-" plus the name with dots turned
     * into dashes (photo.jpg gives uid-photo-jpg), and fileurl is the local path. uploadtime is
     * epoch zero, which is later checked as the attachment's createdate.
     */
    private DynamicObject cacheRow(Object entity, long configId, long subSceneId, String key, String fileName) throws IOException {
        Path file = Files.write(legacyDir.resolve(fileName), fileName.getBytes(StandardCharsets.UTF_8));
        return save("hrcc_fileimpcachet", "importsource", FileImportSourceEnum.S_HR.getValue(), "fileentity", entity,
                "scececonf", configId, "subsceneconf", subSceneId, "bizdataide", "{\"number\":\"" + key + "\"}",
                "filename", fileName, "filesuffix", fileName.substring(fileName.indexOf('.') + 1), "size", Files.size(file),
                "uploadauthor", 7L, "uploadtime", new Date(0L), "fileuid", "uid-" + fileName.replace('.', '-'), "fileurl", file.toString());
    }

    /**
     * Uses the number as name and specialide as well; the cast assumes the primary key is a Long.
     */
    private long subScene(long configId, String number, FileFieldTypeEnum fieldType, String fieldNumber) {
        return (Long) save("hrcc_fileimpsubcfg", "config", configId, "number", number, "name", number, "specialide", number,
                "fieldtype", fieldType.getType(), "fieldnumber", fieldNumber).getPkValue();
    }

    /**
     * Loads every row of the entity, since an empty filter array applies no condition.
     */
    private List<DynamicObject> load(String entityNumber) {
        return Arrays.asList(CommonEntityServiceFactory.getEntityService(entityNumber).loadDynamicObjectArray(new QFilter[0]));
    }

    /**
     * 等所有任务的作业结束（任务已完成）
     */
    private List<DynamicObject> completedTasks() throws InterruptedException {
        // Polls up to 600 times at 50 ms (about 30 s) until every task reports COMPLETE. It
        // returns the last load even if some task is still running, so the caller's assertions
        // report that case. With no tasks, allMatch is true at once and the loop does not wait.
        List<DynamicObject> tasks = load("hrcc_fileimporttask");
        for (int i = 0; i < 600 && !tasks.stream().allMatch(task -> FileImportTaskDealStatusEnum.COMPLETE.getStatus()
                .equals(task.getString("taskstatus"))); i++) {
            Thread.sleep(50L);
            tasks = load("hrcc_fileimporttask");
        }
        return tasks;
    }

    @Test
    void migrateCacheRowsIntoImportTasks() throws Exception {
        legacyDir = Files.createTempDirectory("legacy");
        // isopfile is true and handleclass names the nested plugin, so migrated files go through
        // LegacyFileMigrationService.upload.
        save("hrcc_fileimportgconf", "number", "SHR", "importsource", FileImportSourceEnum.S_HR.getValue(), "isopfile", true,
                "handleclass", LegacyFileMigrationService.class.getName());
        // keyfield tst_fileperson.number matches the "number" key that cacheRow writes into
        // bizdataide.
        long personConf = (Long) save("hrcc_fileimportconfig", "number", "EMP_ATT", "name", "员工附件", "entitynumber", "tst_fileperson",
                "keyfield", "tst_fileperson.number", "importsource", FileImportSourceEnum.S_HR.getValue()).getPkValue();
        long deptConf = (Long) save("hrcc_fileimportconfig", "number", "DEPT_LOGO", "name", "部门标志", "entitynumber", "tst_filedept",
                "keyfield", "tst_filedept.number", "importsource", FileImportSourceEnum.S_HR.getValue()).getPkValue();
        long photo = subScene(personConf, "PHOTO", FileFieldTypeEnum.PICTURE, "photo");
        long doc = subScene(personConf, "DOC", FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        // The department config has only a picture sub-scene, bound to the logo field.
        long logo = subScene(deptConf, "LOGO", FileFieldTypeEnum.PICTURE, "logo");
        DynamicObject person = save("tst_fileperson", "number", "1001");
        DynamicObject dept = save("tst_filedept", "number", "D01");
        // The cache rows' fileentity points at these entity-object rows, one per target entity.
        Object personEntity = save("bos_entityobject", "number", "tst_fileperson").getPkValue();
        Object deptEntity = save("bos_entityobject", "number", "tst_filedept").getPkValue();
        DynamicObject photoRow = cacheRow(personEntity, personConf, photo, "1001", "photo.jpg");
        DynamicObject docRow = cacheRow(personEntity, personConf, doc, "1001", "cv.pdf");
        // Key 9999 matches no person, so this row is expected to fail with HAS_NO_DATA.
        DynamicObject lostRow = cacheRow(personEntity, personConf, doc, "9999", "lost.pdf");
        DynamicObject logoRow = cacheRow(deptEntity, deptConf, logo, "D01", "logo.png");
        // Uses the department config and logo sub-scene, but its fileentity is tst_org, for which
        // no scene config exists, so it fails with MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR.
        DynamicObject orgRow = cacheRow(save("bos_entityobject", "number", "tst_org").getPkValue(), deptConf, logo, "O01", "org.png");

        IFileImportTaskDomainService taskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);
        taskDomainService.migrationAllSourceFile();
        List<DynamicObject> tasks = completedTasks();
        // The five cache rows end up in two tasks; on failure the first task's errorlog is shown
        // as the message.
        assertEquals(2, tasks.size());
        assertEquals(Arrays.asList(FileImportTaskDealStatusEnum.COMPLETE.getStatus(), FileImportTaskDealStatusEnum.COMPLETE.getStatus()),
                tasks.stream().map(task -> task.getString("taskstatus")).collect(Collectors.toList()), tasks.get(0).getString("errorlog"));

        // The picture field holds the path the plugin returned, under the uid folder of photo.jpg.
        String photoPath = load("tst_fileperson").get(0).getString("photo");
        assertTrue(photoPath.startsWith("/hrcc/migration/uid-photo-jpg/"), photoPath);
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(photoPath));
        assertTrue(load("tst_filedept").get(0).getString("logo").startsWith("/hrcc/migration/uid-logo-png/"));
        // Only cv.pdf is on the panel; lost.pdf had no matching person.
        List<Map<String, Object>> panel = AttachmentServiceHelper.getAttachments("tst_fileperson", person.getPkValue(), "attachmentpanel", false);
        assertEquals(Arrays.asList("cv.pdf"), panel.stream().map(att -> att.get("name")).collect(Collectors.toList()));
        // The attachment's createdate comes from the cache row's uploadtime, epoch zero.
        assertEquals(0L, ((Date) panel.get(0).get("createdate")).getTime());

        // Reloads the cache rows keyed by primary key to read the statuses the jobs wrote.
        Map<Object, DynamicObject> rows = load("hrcc_fileimpcachet").stream().collect(Collectors.toMap(DynamicObject::getPkValue, row -> row));
        for (DynamicObject goodRow : Arrays.asList(photoRow, docRow, logoRow)) {
            DynamicObject row = rows.get(goodRow.getPkValue());
            assertEquals(FileImportSubTaskDealStatusEnum.SUCCESS.getStatus(), row.getString("dealstatus"));
            // Each successful row links to its main task through maintaskid and to one success
            // entry of that task through filetask.id.
            DynamicObject task = tasks.stream().filter(t -> t.getLong("id") == row.getLong("maintaskid")).findFirst().get();
            assertTrue(task.getDynamicObjectCollection("successentryentity").stream()
                    .anyMatch(subTask -> subTask.getLong("id") == row.getLong("filetask.id")));
            // reltaskcount is 1 after a single migration.
            assertEquals(1, row.getInt("reltaskcount"));
        }
        DynamicObject lost = rows.get(lostRow.getPkValue());
        assertEquals(FileImportSubTaskDealStatusEnum.FAIL.getStatus(), lost.getString("dealstatus"));
        assertTrue(lost.getString("errmsg").contains(FileImportTipsEnum.HAS_NO_DATA.getInfo()), lost.getString("errmsg"));

        DynamicObject org = rows.get(orgRow.getPkValue());
        assertEquals(FileImportSubTaskDealStatusEnum.FAIL.getStatus(), org.getString("dealstatus"));
        assertEquals(FileImportTipsEnum.MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR.getInfo(), org.getString("errmsg"));

        // A second run finds nothing left to migrate, failed rows included, and throws
        // MIGRATION_NO_DATA_ERROR without creating a third task.
        HDTCBizException exception = assertThrows(HDTCBizException.class, taskDomainService::migrationAllSourceFile);
        assertEquals(FileImportTipsEnum.MIGRATION_NO_DATA_ERROR.getInfo(), exception.getMessage());
        assertEquals(2, load("hrcc_fileimporttask").size());
    }

    /**
     * 不由本系统操作文件的来源：删除作业只解除绑定，文件留在文件服务，缓存行标为撤销成功，可再次迁移
     */
    @Test
    void deleteMigratedFilesKeepsThemWithoutOpFile() throws Exception {
        legacyDir = Files.createTempDirectory("legacy");
        // isopfile is false and no handleclass is given, so files are bound at the paths stored in
        // the cache rows.
        save("hrcc_fileimportgconf", "number", "SHR", "importsource", FileImportSourceEnum.S_HR.getValue(), "isopfile", false);
        long personConf = (Long) save("hrcc_fileimportconfig", "number", "EMP_ATT", "name", "员工附件", "entitynumber", "tst_fileperson",
                "keyfield", "tst_fileperson.number", "importsource", FileImportSourceEnum.S_HR.getValue()).getPkValue();
        long photo = subScene(personConf, "PHOTO", FileFieldTypeEnum.PICTURE, "photo");
        long doc = subScene(personConf, "DOC", FileFieldTypeEnum.ATTACHMENT_PANEL, "attachmentpanel");
        DynamicObject person = save("tst_fileperson", "number", "1001");
        Object personEntity = save("bos_entityobject", "number", "tst_fileperson").getPkValue();
        // Replaces each row's local fileurl with a path already in the attachment file service,
        // because without the plugin that path is bound as it stands.
        for (Object[] sceneFile : new Object[][] {{photo, "photo.jpg"}, {doc, "cv.pdf"}}) {
            DynamicObject row = cacheRow(personEntity, personConf, (Long) sceneFile[0], "1001", (String) sceneFile[1]);
            row.set("fileurl", FileServiceFactory.getAttachmentFileService().upload(new FileItem[] {new FileItem((String) sceneFile[1],
                    "/legacy/" + sceneFile[1], Files.newInputStream(Paths.get(row.getString("fileurl"))))}).get(0));
            // Persists the changed fileurl before migration reads the cache rows.
            save(row);
        }
        IFileImportTaskDomainService taskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);
        taskDomainService.migrationAllSourceFile();
        List<DynamicObject> tasks = completedTasks();
        // The picture field holds exactly the stored path, /legacy/photo.jpg.
        assertEquals("/legacy/photo.jpg", load("tst_fileperson").get(0).getString("photo"));
        assertEquals(1, AttachmentServiceHelper.getAttachments("tst_fileperson", person.getPkValue(), "attachmentpanel", false).size());

        // Starts a delete job for every task id, then waits on the task statuses again.
        ServiceFactory.getService(IFileImportFileOpApplicationService.class).generateFileDeleteJob(
                tasks.stream().map(task -> task.getLong("id")).collect(Collectors.toList()));
        tasks = completedTasks();
        assertEquals(FileImportTaskDealStatusEnum.COMPLETE.getStatus(), tasks.get(0).getString("taskstatus"), tasks.get(0).getString("errorlog"));
        // Binding is undone: the picture field is empty and the attachment panel has no entries.
        assertEquals("", load("tst_fileperson").get(0).getString("photo"));
        assertTrue(AttachmentServiceHelper.getAttachments("tst_fileperson", person.getPkValue(), "attachmentpanel", false).isEmpty());
        // Each file is still in the file service, each row is marked UN_IMPORT_ROLLBACK_SUCCESS,
        // and reltaskcount has reached 2 after the migration and the delete job.
        for (DynamicObject row : load("hrcc_fileimpcachet")) {
            assertTrue(FileServiceFactory.getAttachmentFileService().exists(row.getString("fileurl")), row.getString("fileurl"));
            assertEquals(FileImportMeditopeStatusEnum.UN_IMPORT_ROLLBACK_SUCCESS.getStatus(), row.getString("dealstatus"));
            assertEquals(2, row.getInt("reltaskcount"));
        }
    }
}
