/*
 * Handles picture-type file fields during file import. It uploads cached temporary files to the
 * image file service and writes stored file ids onto business records. It also clears and
 * optionally deletes stored pictures, checks files before deletion, and lists stored file names
 * for each record. Uploading, building the field info and checking that files exist are delegated
 * to FileImportBaseService helpers. uploadFileToRemote returns a record-key-to-path map of the
 * shape that buildFileImportFileFieldInfoBo accepts. Every write goes through the entity service
 * for the record's entity number.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo.FileInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class PictureFieldDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {

    /**
     * One logger is shared by all instances; it is used only when an unbind finds no stored paths.
     */
    private static Log LOG = LogFactory.getLog(PictureFieldDealServiceImpl.class);

    /**
     * 上传文件
     *
     * @param fileImportConfigBo 文件导入配置
     * @param fileImportFileFieldInfoBoList 文件字段信息
     * @param fileImportSubTaskResultBeanList 子任务结果信息
     * @return Map<Object, FileImportFilePathBean> 数据主键-文件路径
     */
    @Override
    public Map<Object, FileImportFilePathBean> uploadFileToRemote(FileImportConfigBo fileImportConfigBo,
        List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // This empty map is returned when no field info has any file to upload.
        Map<Object, FileImportFilePathBean> dataIdVsFilePathMap = new HashMap<>(16);
        List<FileItem> fileItemList = new ArrayList<>(10);
        // The entity metadata is loaded once, from the first info that has files, and reused for
        // every path, so all infos are treated as belonging to one entity.
        MainEntityType dataEntityType = null;
        // The config is flagged for the image file service before anything else runs, even when
        // nothing ends up being uploaded.
        fileImportConfigBo.setImageFileService(Boolean.TRUE);
        RequestContext requestContext = RequestContext.get();
        //真服务路径
        Map<Object, Set<String>> dataIdVsFilePathTempMap = new HashMap<>(16);
        for (FileImportFileFieldInfoBo fileImportFileFieldInfoBo : fileImportFileFieldInfoBoList) {
            List<FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                continue;
            }
            if (dataEntityType == null) {
                dataEntityType = MetadataUtils.getMainEntityType(fileImportFileFieldInfoBo.getEntityNumber());
            }
            Object dataPkId = fileImportFileFieldInfoBo.getDataPkId();
            dataIdVsFilePathTempMap.putIfAbsent(dataPkId, new HashSet<>(16));
            for (FileInfo fileInfo : fileInfoList) {
                // The target path is built from the tenant, the account, the entity's app, the
                // entity number, a name made from the record key and the file uid (record 100 with
                // uid "a1" gives "100_a1"), and the source file name.
                String relativePath = FileNameUtils.getImageFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                        dataEntityType.getAppId(), fileImportFileFieldInfoBo.getEntityNumber(),
                        dataPkId + "_" + fileInfo.getFileUid(), fileInfo.getSourceFileName());
                TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(fileInfo.getTemUrl());
                // A temporary URL with no cached content aborts the whole batch with a 501
                // business exception, before any collected item is uploaded; the streams of the
                // items collected so far are closed first.
                if (content == null) {
                    fileItemList.forEach(item -> FileImportUtils.safeClose(item.getInputStream()));
                    throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), fileInfo.getTemUrl() + " not exist."));
                }
                // Each item holds the source name, the target path and the cached content's input
                // stream, which the upload helper consumes.
                FileItem fileItem = new FileItem(fileInfo.getSourceFileName(), relativePath, content.getInputStream());
                fileItemList.add(fileItem);
                dataIdVsFilePathTempMap.get(dataPkId).add(relativePath);
            }
        }
        if (CollectionUtils.isEmpty(fileItemList)) {
            return dataIdVsFilePathMap;
        }
        // Uploading and building the result map are left to the base helper, which receives the
        // items, the per-record paths, the result list and Boolean.TRUE.
        return uploadFileAndBuildDataIdVsFilePath(fileItemList, dataIdVsFilePathTempMap, fileImportSubTaskResultBeanList, Boolean.TRUE);
    }

    /**
     * 构建文件导入文件字段信息实体
     *
     * @param fileImportFileFieldInfoBoList 文件字段信息
     * @param bizDataList 业务数据
     * @param dataIdVsFilePathMap 数据标记-文件路径
     * @param fileImportConfigBo 配置
     * @param fileImportSubTaskResultBeanList 子任务结果信息
     */
    @Override
    public void buildFileImportFileFieldInfoBo(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList,
        Map<Object, FileImportFilePathBean> dataIdVsFilePathMap, FileImportConfigBo fileImportConfigBo,
        List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // Delegates to the base class without the sub-task result list, so this step records no
        // per-task results itself.
        buildImportFileFieldInfoBoList(fileImportFileFieldInfoBoList, bizDataList, dataIdVsFilePathMap, fileImportConfigBo);
    }

    /**
     * 实体绑定附件
     *
     * @param fileImportFileFieldInfoBoList 文件字段信息实体
     * @param bizDataList 业务数据
     * @param fileImportSubTaskResultBeanList 子任务结果信息
     */
    @Override
    public void doBingingAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList,
        List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        // Infos are grouped by record key; the lookup below uses the record's boxed long id, so a
        // group is found only when getDataPkId holds an equal Long.
        Map<Object, List<FileImportFileFieldInfoBo>> dataIdFileGroupMap =
            fileImportFileFieldInfoBoList.stream().collect(Collectors.groupingBy(FileImportFileFieldInfoBo::getDataPkId));
        String entityNumber = null;
        for (DynamicObject bizDyn : bizDataList) {
            long dataPkId = bizDyn.getLong("id");
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList = dataIdFileGroupMap.get(dataPkId);
            if (fileFieldInfoBoList == null || fileFieldInfoBoList.isEmpty()) {
                continue;
            }
            // When a record has several infos, only the last one is used.
            FileImportFileFieldInfoBo fileFieldInfoBo = fileFieldInfoBoList.get(fileFieldInfoBoList.size() - 1);
            if (fileFieldInfoBo == null) {
                continue;
            }
            if (CollectionUtils.isEmpty(fileFieldInfoBo.getFileInfoList())) {
                continue;
            }
            // The entity number comes from the first usable info and selects the entity service
            // for the single save at the end.
            if (entityNumber == null) {
                entityNumber = fileFieldInfoBo.getEntityNumber();
            }
            List<FileInfo> fileInfoList = fileFieldInfoBo.getFileInfoList();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                return;
            }
            // Only the last file is bound, so files [f1, f2] write f2's id into the field.
            FileInfo fileInfo = fileInfoList.get(fileInfoList.size() - 1);
            bizDyn.set(fileFieldInfoBo.getFiledNumber(), fileInfo.getFileId());
        }
        // Every record in bizDataList is saved in one call, including records whose field was not
        // changed.
        CommonEntityServiceFactory.getEntityService(entityNumber).save(bizDataList.toArray(new DynamicObject[0]));
    }

    /**
     * 文件字段---取消绑定附件处理
     *
     * @param fileImportConfigBo 导入配置
     * @param fileImportFileFieldInfoBoList 文件字段解析实体
     * @param bizDataList 业务数据
     * @param resultBeanList 结果信息
     */
    @Override
    public void unBingingAttachment(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
        List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> resultBeanList) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        // The field and entity numbers are taken from the first info only, so every info is
        // treated as the same field.
        FileService imageFileService = FileServiceFactory.getImageFileService();
        FileImportFileFieldInfoBo fileFieldInfoBo = fileImportFileFieldInfoBoList.get(0);
        String filedNumber = fileFieldInfoBo.getFiledNumber();
        String entityNumber = fileFieldInfoBo.getEntityNumber();
        Set<String> pathSet = new HashSet<>(16);
        for (DynamicObject bizDyn : bizDataList) {
            String filePath = bizDyn.getString(filedNumber);
            if (StringUtils.isEmpty(filePath)) {
                continue;
            }
            pathSet.add(bizDyn.getString(filedNumber));
            // The field is cleared only in memory; the change is persisted by the save below.
            bizDyn.set(filedNumber, "");
        }
        // When no record held a value, nothing is saved or deleted; the event is only logged.
        if (CollectionUtils.isEmpty(pathSet)) {
            LOG.info("unBingingAttachment,pathSet,is,Empty.entityNumber={},filedNumber={}", entityNumber, filedNumber);
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        entityService.save(bizDataList.toArray(new DynamicObject[0]));
        // Files are deleted only after the records are saved, and only when isOpServiceFile
        // approves the config; otherwise the stored files stay.
        if (!FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
            return;
        }
        //删除文件
        pathSet.forEach(imageFileService::delete);
    }

    /**
     * 文件字段---删除文件校验
     *
     * @param fileImportFileFieldInfoBoList 文件字段信息
     * @return List<FileImportDelValidBean> 有被引用过的文件字段信息
     */
    @Override
    public List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        // The existence check is done by the base class against the image file service.
        return super.validDeleteAttachment(fileImportFileFieldInfoBoList, FileServiceFactory.getImageFileService());
    }

    /**
     * 获取单据附件文件名集合
     *
     * @param fileImportFileFieldInfoBo 字段文件对象
     * @param bizDataDynArr 单据数据
     * @return Map<Long, List < String>>
     */
    @Override
    public Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject[] bizDataDynArr) {
        Map<Long, List<String>> idVsFileNameListMap = new HashMap<>(16);
        if (fileImportFileFieldInfoBo == null || ObjectUtils.isEmpty(bizDataDynArr)) {
            return idVsFileNameListMap;
        }
        for (DynamicObject bizDyn : bizDataDynArr) {
            long dataPkId = bizDyn.getLong("id");
            // Every record gets an entry, with an empty list when it has no picture.
            idVsFileNameListMap.putIfAbsent(dataPkId, new ArrayList<>(10));
            String fileRelativePath = bizDyn.getString(fileImportFileFieldInfoBo.getFiledNumber());
            if (!StringUtils.isEmpty(fileRelativePath)) {
                String realPath = fileRelativePath;
                // A value without a slash is treated as a bare id and resolved to a path through
                // FileUtils.dealPath with "image".
                if (!realPath.contains("/")) {
                    realPath = FileUtils.dealPath(fileRelativePath, "image");
                }
                if (!StringUtils.isEmpty(realPath) && realPath.contains("/")) {
                    // Only the last path segment is kept, so "a/b/pic.png" gives "pic.png"; values
                    // that still have no slash are dropped, which leaves at most one name per
                    // record.
                    idVsFileNameListMap.get(dataPkId).add(realPath.substring(realPath.lastIndexOf("/") + 1));
                }
            }
        }
        return idVsFileNameListMap;
    }

}
