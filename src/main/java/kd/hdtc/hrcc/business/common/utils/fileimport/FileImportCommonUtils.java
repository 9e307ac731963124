/*
 * Converts file-import sub-task and migration records (DynamicObject) into
 * FileImportFileFieldInfoBo and FileInfo beans, and classifies import configurations by source.
 * Both public builders first fill shared header fields through buildFileFieldInfoBo and then
 * attach exactly one FileInfo. The FileInfo builders compose the stored file name through
 * buildFileNameByKeyFields or buildFileNameBySubTaskDyn, then copy the shared file fields through
 * the private buildFileInfo. The remaining helpers work on their own: they load plugin classes,
 * copy non-empty properties, stamp a main task id and unwrap cached preview results.
 */
package kd.hdtc.hrcc.business.common.utils.fileimport;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportUnZipBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
* 附件导入通用工具类
*/
public class FileImportCommonUtils {

    /**
     * Shared logger for the timing lines of the builders and for class-loading failures in
     * getClassByFullPath.
     */
    private static final Log LOG = LogFactory.getLog(FileImportCommonUtils.class);

    /**
     * 从任务获取文件附件导入的信息对象
     *
     * @param subTaskDyn 文件子任务实例
     * @param subSceneBoMap 子场景Map
     * @return 文件附件导入的信息对象
     */
    public static FileImportFileFieldInfoBo getFileImportFieldInfoBo(DynamicObject subTaskDyn, Map<Long, FileImportSubSceneBo> subSceneBoMap,String appId, Object taskId) {
        LOG.info("getFileImportFieldInfoBo,taskId={}",taskId);
        // The start time feeds the cost logged just before the normal return. The early return for
        // a null file info skips that cost line.
        long startTime = System.currentTimeMillis();
        String mainConfigNumber = subTaskDyn.getString("scene.config.number");
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = new FileImportFileFieldInfoBo();
        // This must run before the unzip bean is created, because that bean reads the scene number
        // that buildFileFieldInfoBo sets from scene.config.number.
        buildFileFieldInfoBo(subTaskDyn, appId, mainConfigNumber, fileImportFileFieldInfoBo);

        String zipUrl = subTaskDyn.getString("zipurl");
        String domainContextUrl = UrlService.getDomainContextUrl();
        FileImportUnZipBean fileImportUnZipBean = new FileImportUnZipBean(subTaskDyn.getString("zipname"), fileImportFileFieldInfoBo.getSceneNumber(), taskId);
        fileImportUnZipBean.setZipUrl(zipUrl);
        // tmpurl is stored relative, so it is prefixed with the domain context URL and a slash. If
        // tmpurl is empty the result still ends in "/", but the single-file branch below does not
        // use this bean.
        fileImportUnZipBean.setTmpFileUrl(domainContextUrl + "/" + subTaskDyn.getString("tmpurl"));

        FileImportFileFieldInfoBo.FileInfo fieldInfo;
        // The map must hold an entry for the sub-task's scene id, because its sub-scene number and
        // supportSame flag are read below.
        FileImportSubSceneBo fileImportSubSceneBo = subSceneBoMap.get(subTaskDyn.getLong("scene.id"));
        // When both tmpurl and zipurl are empty the sub-task is treated as one uploaded file and
        // built directly from its fields. Otherwise FileImportUtils resolves the file inside the
        // unpacked temp or zip location.
        if(StringUtils.isEmpty(subTaskDyn.getString("tmpurl")) && StringUtils.isEmpty(zipUrl)){
            // 单文件
            fieldInfo  = new FileImportFileFieldInfoBo.FileInfo(subTaskDyn.getString("entitynumber") + ".zip", subTaskDyn.getString("filename"));
            fieldInfo.setFileUid(subTaskDyn.getString("fileuid"));
            fieldInfo.setSubSceneNum(fileImportSubSceneBo.getSubSceneNumber());
            fieldInfo.setSourceFileName(subTaskDyn.getString("filename"));
            fieldInfo.setFileName(subTaskDyn.getString("filename"));
            fieldInfo.setFormat(FileUtils.getFileSuffix(subTaskDyn.getString("filename")));


        }else {
            // 压缩包， 获取压缩包本地文件路径
            fieldInfo = FileImportUtils.getTempFileFieldInfo(fileImportUnZipBean, subTaskDyn.getString("filename"));
        }
        // A null result from the zip path yields a bean with only header fields, an empty file
        // list and supportSame left unset.
        if(fieldInfo == null){
            return fileImportFileFieldInfoBo;
        }
        // These ids are set after the branch so that both the single-file and the zip cases carry
        // the sub-task id, zip name and file id.
        fieldInfo.setSubTaskId(subTaskDyn.get("id"));
        fieldInfo.setZipName(subTaskDyn.getString("zipname"));
        fieldInfo.setFileId(subTaskDyn.getString("fileid"));
        fileImportFileFieldInfoBo.getFileInfoList().add(fieldInfo);
        fileImportFileFieldInfoBo.setSupportSame(fileImportSubSceneBo.isSupportSame());
        LOG.info("getFileImportFieldInfoBo,taskId={},cost={}ms",taskId,(System.currentTimeMillis() - startTime));
        return fileImportFileFieldInfoBo;
    }

    /**
     * 从文件子任务实例中构建信息对象
     *
     * @param subTaskDyn 文件附件导入实例
     * @param fileImportConfigBo 场景配置信息
     * @param fileImportSubSceneBo 子场景信息
     * @return 文件附件导入信息对象
     */
    public static FileImportFileFieldInfoBo getFileFieldInfoBoBySubTask(DynamicObject subTaskDyn, FileImportConfigBo fileImportConfigBo, FileImportSubSceneBo fileImportSubSceneBo, String taskType, Object taskId) {
        LOG.info("buildFileFieldInfoBo,taskId={}",taskId);
        long startTime = System.currentTimeMillis();
        String mainConfigNumber = subTaskDyn.getString("scene.config.number");
        // The cast assumes the sub-task entity type is a BasedataEntityType; here the app id comes
        // from that type instead of from a parameter.
        BasedataEntityType dataEntityType = (BasedataEntityType)subTaskDyn.getDataEntityType();
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = new FileImportFileFieldInfoBo();
        buildFileFieldInfoBo(subTaskDyn, dataEntityType.getAppId(), mainConfigNumber, fileImportFileFieldInfoBo);
        fileImportFileFieldInfoBo.setTaskType(taskType);
        // 创建文件信息
        FileImportFileFieldInfoBo.FileInfo fieldInfo = buildFileInfoByTaskDyn(fileImportConfigBo, subTaskDyn, fileImportSubSceneBo);
        fileImportFileFieldInfoBo.getFileInfoList().add(fieldInfo);
        fileImportFileFieldInfoBo.setSupportSame(fileImportSubSceneBo.isSupportSame());
        LOG.info("getFileImportFieldInfoBo,taskId={},cost={}ms",taskId,(System.currentTimeMillis() - startTime));
        return fileImportFileFieldInfoBo;
    }

    /**
     * Fills the header fields shared by both public builders: scene number, app id, entity number,
     * data pk id, field number and sub-scene id.
     */
    private static void buildFileFieldInfoBo(DynamicObject subTaskDyn, String appId, String mainConfigNumber, FileImportFileFieldInfoBo fileImportFileFieldInfoBo) {
        fileImportFileFieldInfoBo.setSceneNumber(mainConfigNumber);
        fileImportFileFieldInfoBo.setAppId(appId);
        fileImportFileFieldInfoBo.setEntityNumber(subTaskDyn.getString("entitynumber"));
        fileImportFileFieldInfoBo.setDataPkId(subTaskDyn.getLong("datapkid"));
        fileImportFileFieldInfoBo.setFiledNumber(subTaskDyn.getString("filednumber"));
        fileImportFileFieldInfoBo.setSubSceneId(subTaskDyn.getLong("scene.id"));
    }

    /**
     * 从文件实例中转换成附件信息
     *
     * @param fileImportConfigBo 场景配置信息
     * @param migrationDataDyn 实体附件实例
     * @param fileImportSubSceneBo 子场景实例
     * @return 附件信息
     */
    public static FileImportFileFieldInfoBo.FileInfo buildFileInfo(FileImportConfigBo fileImportConfigBo,
                                                                   DynamicObject migrationDataDyn,
                                                                   FileImportSubSceneBo fileImportSubSceneBo) {
        // A null migration row gives null and not an empty FileInfo.
        if (migrationDataDyn == null) {
            return null;
        }
        String defFileComma = fileImportConfigBo.getDefFileComma();
        // The composed name becomes FileInfo.fileName, while the raw filename is kept as
        // sourceFileName.
        StringBuilder newFileNameSb = buildFileNameByKeyFields(migrationDataDyn, fileImportConfigBo.getKeyFieldSet(), fileImportSubSceneBo, defFileComma);

        // For migration rows the container name is always the main entity number plus ".zip".
        FileImportFileFieldInfoBo.FileInfo fileInfo = new FileImportFileFieldInfoBo.FileInfo(fileImportConfigBo.getMainEntityNumber() + ".zip",
                migrationDataDyn.getString("filename"));

        // 附件文件通用
        buildFileInfo(migrationDataDyn, fileImportSubSceneBo, newFileNameSb, fileInfo);
        // For migration rows the fileurl column is stored as the file id, and the owning sub-task
        // id comes from the filetask reference.
        fileInfo.setFileId(migrationDataDyn.getString("fileurl"));
        fileInfo.setFormat(migrationDataDyn.getString("filesuffix"));
        fileInfo.setSize(migrationDataDyn.getLong("size"));
        fileInfo.setSubTaskId(migrationDataDyn.getLong("filetask.id"));

        // 附件个人相关
        buildFilePersonalInfo(fileInfo,
                migrationDataDyn.getLong("uploadauthor.id"),
                migrationDataDyn.getString("uploadauthor.name"),
                migrationDataDyn.getDate("uploadtime")
        );
        fileInfo.setDesc(migrationDataDyn.getString("attachmentdesc"));
        return fileInfo;
    }

    /**
     * 从文件任务实例中转换成附件信息
     *
     * @param fileImportConfigBo 场景配置信息
     * @param subTaskDyn 文件任务实例
     * @param fileImportSubSceneBo 子场景实例
     * @return 附件信息
     */
    public static FileImportFileFieldInfoBo.FileInfo buildFileInfoByTaskDyn(FileImportConfigBo fileImportConfigBo,
                                                                            DynamicObject subTaskDyn,
                                                                            FileImportSubSceneBo fileImportSubSceneBo) {
        if (subTaskDyn == null) {
            return null;
        }
        String defFileComma = fileImportConfigBo.getDefFileComma();
        // The name is built from the sub-task's showvalue JSON, not from bizdataide as in the
        // migration path.
        StringBuilder newFileNameSb = buildFileNameBySubTaskDyn(subTaskDyn, fileImportConfigBo.getKeyFieldSet(), fileImportSubSceneBo, defFileComma);

        String zipName = subTaskDyn.getString("zipname");
        // A ".zip" suffix is added only when missing, so "batch1" becomes "batch1.zip" and
        // "batch1.zip" is left unchanged. zipname must be non-null.
        if (!zipName.endsWith(".zip")) {
            zipName = zipName + ".zip";
        }
        FileImportFileFieldInfoBo.FileInfo fileInfo = new FileImportFileFieldInfoBo.FileInfo(zipName,
                subTaskDyn.getString("filename"));

        // 附件文件通用
        buildFileInfo(subTaskDyn, fileImportSubSceneBo, newFileNameSb, fileInfo);
        String domainContextUrl = UrlService.getDomainContextUrl();
        // The temp URL is the relative tmpurl joined to the domain context URL with "/", as in
        // getFileImportFieldInfoBo.
        fileInfo.setTemUrl(domainContextUrl + "/" + subTaskDyn.getString("tmpurl"));
        fileInfo.setZipUrl(subTaskDyn.getString("zipurl"));
        fileInfo.setSubTaskId(subTaskDyn.getLong("id"));
        fileInfo.setFileId(subTaskDyn.getString("fileid"));
        return fileInfo;
    }

    /**
     * Copies the fields common to migration and sub-task rows: file uid, sub-scene, source name,
     * composed name and size.
     */
    private static void buildFileInfo(DynamicObject fileTaskDyn,
                                      FileImportSubSceneBo fileImportSubSceneBo,
                                      StringBuilder newFileNameSb,
                                      FileImportFileFieldInfoBo.FileInfo fileInfo) {
        fileInfo.setFileUid(fileTaskDyn.getString("fileuid"));
        fileInfo.setSubSceneNum(fileImportSubSceneBo.getSubSceneNumber());
        fileInfo.setSourceFileName(fileTaskDyn.getString("filename"));
        fileInfo.setFileName(newFileNameSb.toString());
        fileInfo.setSize(fileTaskDyn.getLong("size"));
    }

    /**
     * 构造附件个人相关
     */
    public static void buildFilePersonalInfo(FileImportFileFieldInfoBo.FileInfo fileInfo,
                                             Long uploadAuthorId,
                                             String uploadAuthorName,
                                             Date uploadDateTime) {
        // 附件相关数据
        fileInfo.setCreateMen(uploadAuthorId);
        fileInfo.setCreateName(uploadAuthorName);
        fileInfo.setCreateTime(uploadDateTime);
    }

    /**
     * 获取文件名
     */
    public static StringBuilder buildFileNameByKeyFields(DynamicObject migrationFileDyn,
                                                         LinkedHashSet<FileImportFieldBo> keyFieldSet,
                                                         FileImportSubSceneBo fileImportSubSceneBo,
                                                         String defFileComma) {
        // With an empty key field set the builder is returned empty, so the file name set from it
        // is "".
        StringBuilder newFileNameSb = new StringBuilder();
        if (CollectionUtils.isEmpty(keyFieldSet)) {
            return newFileNameSb;
        }
        // A name has the form specialIde, key values, fileuid and filename, each joined by
        // defFileComma.
        String bizDataIde = migrationFileDyn.getString("bizdataide");
        newFileNameSb.append(fileImportSubSceneBo.getSpecialIde()).append(defFileComma);
        // 老数据兼容
        if(StringUtils.isEmpty(bizDataIde) && migrationFileDyn.getLong("bizdataid") == 0L){
            newFileNameSb.append(0L).append(defFileComma);
        }else if(StringUtils.isEmpty(bizDataIde) && migrationFileDyn.getLong("bizdataid") != 0){
            newFileNameSb.append(migrationFileDyn.getLong("bizdataid")).append(defFileComma);
        } else {
            // Key values are read from the bizdataide JSON in keyFieldSet's insertion order, so
            // the segment order is fixed by the configuration.
            JSONObject bizDataIdeObj = JSONObject.parseObject(bizDataIde, JSONObject.class);
            for (FileImportFieldBo keyField : keyFieldSet) {
                Object val = bizDataIdeObj.get(keyField.getFiledNumber());
                // Missing or empty values become the literal "NULL". Keys [a,b] with bizdataide
                // {"a":"1"} give "S_1_NULL_u1_a.pdf".
                if(ObjectUtils.isEmpty(val)){
                    newFileNameSb.append("NULL").append(defFileComma);
                    continue;
                }
                newFileNameSb.append(val).append(defFileComma);
            }
        }
        newFileNameSb.append(migrationFileDyn.getString("fileuid")).append(defFileComma)
                .append(migrationFileDyn.getString("filename"));
        return newFileNameSb;
    }

    /**
     * 获取文件名
     */
    public static StringBuilder buildFileNameBySubTaskDyn(DynamicObject subTaskDyn,
                                                          LinkedHashSet<FileImportFieldBo> keyFieldSet,
                                                          FileImportSubSceneBo fileImportSubSceneBo,
                                                          String defFileComma) {
        StringBuilder newFileNameSb = new StringBuilder();
        // A null sub-task or an empty key set yields an empty name.
        if (CollectionUtils.isEmpty(keyFieldSet) || subTaskDyn == null) {
            return newFileNameSb;
        }
        // Key field numbers are collected into a set only for membership tests. Segment order
        // follows the showvalue array, not keyFieldSet.
        Set<String> keyFieldNumberSet = keyFieldSet.stream().map(FileImportFieldBo::getFiledNumber).collect(Collectors.toSet());
        newFileNameSb.append(fileImportSubSceneBo.getSpecialIde()).append(defFileComma);
        // showvalue holds a JSON array of FileImportFieldBo. Only entries whose field number is a
        // key field add their value, and an empty showvalue adds no key segments.
        String showFieldStr = DynamicObjectUtils.getBigText(subTaskDyn, "showvalue");
        if (StringUtils.isNotEmpty(showFieldStr)) {
            List<FileImportFieldBo> fileImportFieldBoList = JSONObject.parseArray(showFieldStr, FileImportFieldBo.class);
            for (FileImportFieldBo importFieldBo : fileImportFieldBoList) {
                String filedNumber = importFieldBo.getFiledNumber();
                if (!keyFieldNumberSet.contains(filedNumber)) {
                    continue;
                }
                newFileNameSb.append(importFieldBo.getValue()).append(defFileComma);
            }
        }
        // 老数据兼容
        String fileUid = subTaskDyn.getString("fileuid");
        // When fileuid is empty, the current millisecond time stands in, so two calls for the same
        // row can give different names.
        fileUid = StringUtils.isEmpty(fileUid) ? System.currentTimeMillis()+"":fileUid;
        newFileNameSb.append(fileUid).append(defFileComma)
                .append(subTaskDyn.getString("filename"));
        return newFileNameSb;
    }

    public static Class<?> getClassByFullPath(String plugin) {
        try {
            // Any exception while loading or registering the class is logged with the plugin path
            // and its stack trace, and null is returned.
            return TypesContainer.getOrRegister(plugin);
        } catch (Exception e) {
            LOG.error("getClassByFullPath,error,plugin:{}", plugin);
            LOG.error("getClassByFullPath,error,", e);
            return null;
        }
    }

    /**
     * 是否操作接口导入
     * @param fileImportConfigBo 文件导入配置
     */
    public static boolean isOpFile(FileImportConfigBo fileImportConfigBo) {
        // True only when the import source differs from FILE_IMPORT and the opFile flag is set.
        return !StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue()) && fileImportConfigBo.getOpFile();
    }

    /**
     * 是否操作接口完全导入
     * @param fileImportConfigBo 文件导入配置
     */
    public static boolean isOpServiceFile(FileImportConfigBo fileImportConfigBo) {
        // True when the source is FILE_IMPORT or the opFile flag is set, so it holds in every case
        // where isOpFile does.
        return StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue()) ||
                fileImportConfigBo.getOpFile();
    }

    /**
     * 是否人工导入
     * @param fileImportConfigBo 文件导入配置
     */
    public static boolean isManualFileImport(FileImportConfigBo fileImportConfigBo) {
        // An empty import source counts as manual, the same as FILE_IMPORT.
        return StringUtils.isEmpty(fileImportConfigBo.getImportSource()) || StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue());
    }

    /**
     * 复制指定dyn的属性到另外一个目标
     * @param fromDyn 源dyn
     * @param toDyn 目标dyn
     */
    public static void copySpecifiedFromDyn(DynamicObject fromDyn, DynamicObject toDyn) {
        if (ObjectUtils.isEmpty(fromDyn) || ObjectUtils.isEmpty(toDyn)) {
            return;
        }
        // Property names come from the target's entity type, so only fields the target defines are
        // copied.
        List<String> propertiesList = toDyn.getDataEntityType().getProperties()
                .stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());
        for (String fieldName : propertiesList) {
            Object objVal = fromDyn.get(fieldName);
            // Empty source values are skipped, so they never overwrite an existing target value.
            if (ObjectUtils.isEmpty(objVal)) {
                continue;
            }
            toDyn.set(fieldName, fromDyn.get(fieldName));
        }
    }

    public static boolean isValidFail(DynamicObject migrationDyn, Map<Long, FileImportMigrationValidResultBean> validFailMap) {
        // validFailMap must contain an entry for the row's id. The result is true when that
        // entry's success flag is false.
        return !validFailMap.get(migrationDyn.getLong("id")).getSuccess();
    }

    /**
     * 设置附件实例的主任务id
     * @param entityFileDynList 附件文件实例
     * @param taskId 文件迁移任务主任务id
     */
    public static void setMigrationDynMainTaskId(List<DynamicObject> entityFileDynList, Long taskId) {
        if (CollectionUtils.isEmpty(entityFileDynList)) {
            return;
        }
        for (DynamicObject migrationDyn : entityFileDynList) {
            // Every row gets the same main task id. Nothing is saved here.
            migrationDyn.set("maintaskid", taskId);
        }
    }

    /**
     * 获取预览返回结果
     * @param fileImportConfigBo 文件导入配置
     * @param fileImportPreviewResultBoMap 文件导入预览缓存map
     * @return 预览结果
     */
    public static FileImportPreviewResultBo getFileImportPreviewResultBo(FileImportConfigBo fileImportConfigBo, Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap) {
        // The cache is keyed by main entity number. A missing config or key gives null, and the
        // cast below passes null through.
        if (fileImportConfigBo == null) {
            return null;
        }
        Object resultObjVal = fileImportPreviewResultBoMap.get(fileImportConfigBo.getMainEntityNumber());
        FileImportPreviewResultBo fileImportPreviewResultBo = null;
        // A cached value may arrive as a raw JSONObject, which is re-parsed from its string into
        // the bean. Any other value is cast directly.
        if (resultObjVal instanceof JSONObject) {
            fileImportPreviewResultBo = JSONObject.parseObject(resultObjVal.toString(), FileImportPreviewResultBo.class);
        } else {
            fileImportPreviewResultBo = (FileImportPreviewResultBo) resultObjVal;
        }
        return fileImportPreviewResultBo;
    }
}
