/*
 * Provides the steps shared by the file-field import services: upload, path matching, delete
 * checks and saving. uploadToRemoteServer reads each temp-cached file, builds a unique storage
 * path for it, and records per record id the set of paths it expects.
 * uploadFileAndBuildDataIdVsFilePath uploads all files in one batch and gives each record only the
 * returned paths found in its set. It keeps a normalised path and the returned path side by side
 * in one bean. buildImportFileFieldInfoBoList walks those paired lists by index to set each
 * FileInfo's fileId. validDeleteAttachment reports files that no longer exist, and saveBizDataDyn
 * saves one business object.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportFileNameUtils;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @desc 导入服务基类
 */
public abstract class FileImportBaseService {

    private static Log LOG = LogFactory.getLog(FileImportBaseService.class);


    /**
     * 默认上传到文件服务器
     * @param fileImportConfigBo
     * @param fileImportFileFieldInfoBoList
     * @param fileImportSubTaskResultBeanList
     * @return
     */
    protected Map<Object, FileImportFilePathBean> uploadToRemoteServer(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {

        // An empty map, never null, is returned when there are no entries or no readable files.
        Map<Object, FileImportFilePathBean> dataIdVsFilePathMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return dataIdVsFilePathMap;
        }
        RequestContext requestContext = RequestContext.get();
        List<FileItem> fileItemList = new ArrayList<>(10);
        // Holds, per record id, the storage paths generated for its files, so each returned upload
        // path can later be given to the right record.
        Map<Object, Set<String>> dataIdVsFilePathTempMap = new HashMap<>(16);
        for (FileImportFileFieldInfoBo fileImportFileFieldInfoBo : fileImportFileFieldInfoBoList) {
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                continue;
            }
            //追加id 主键id+后缀+随机数
            Object dataPkId = fileImportFileFieldInfoBo.getDataPkId();
            // Registered before any file is read, so a record whose files all lack cached content
            // keeps an empty set that the next step skips.
            dataIdVsFilePathTempMap.putIfAbsent(dataPkId, new HashSet<>(16));
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(fileInfo.getTemUrl());
                // A temp url without cached content is skipped silently: no FileItem, no path, and
                // no failure written to a result bean.
                if (content == null) {
                    continue;
                }
                String fileName = content.getFilename();
                String attPk = null;
                // The path key is the record id, then the getFilePrefixName result for a zipped
                // file, then a UUID with its dashes removed, e.g. "1001" plus 32 hex characters.
                // The UUID keeps two uploads with the same file name from sharing a path.
                if (fileImportFileFieldInfoBo.getDataPkId() != null) {
                    attPk = fileImportFileFieldInfoBo.getDataPkId().toString();
                }
                if(StringUtils.isNotEmpty(fileInfo.getZipName())) {
                    attPk+=(FileImportFileNameUtils.getFilePrefixName(fileInfo.getZipName()));
                }
                attPk += UUID.randomUUID().toString().replace("-", "");
                // The storage path comes from tenant, account, key and file name. The upload
                // result must contain this exact string, after normalisation, for the file to be
                // matched to its record.
                String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), attPk, fileName);
                FileItem item = new FileItem(fileName, pathParam, content.getInputStream());
                // The entry's supportSame flag decides whether a file existing at that path leads
                // to a new file being created.
                item.setCreateNewFileWhenExists(fileImportFileFieldInfoBo.getSupportSame());
                dataIdVsFilePathTempMap.get(dataPkId).add(pathParam);
                fileItemList.add(item);
            }
        }

        if(CollectionUtils.isEmpty(fileItemList)) {
            return dataIdVsFilePathMap;
        }

        // The config's image-service flag picks the target file service;
        // AttachmentPanelApDealServiceImpl sets it to false before calling.
        return this.uploadFileAndBuildDataIdVsFilePath(fileItemList, dataIdVsFilePathTempMap, fileImportSubTaskResultBeanList, fileImportConfigBo.getImageFileService());
    }

    /**
     * 构造数据ID与文件对应关系
     *
     * @param fileItemList
     * @param dataIdVsFilePathTempMap
     * @param fileImportSubTaskResultBeanList
     * @return
     */
    protected Map<Object, FileImportFilePathBean> uploadFileAndBuildDataIdVsFilePath(List<FileItem> fileItemList, Map<Object, Set<String>> dataIdVsFilePathTempMap, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList, boolean isPic) {

        Map<Object, FileImportFilePathBean> dataIdVsFilePathMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(fileItemList)) {
            return dataIdVsFilePathMap;
        }
        FileService fileService = isPic ? FileServiceFactory.getImageFileService() : FileServiceFactory.getAttachmentFileService();

        // All files of all records go to the file service in one upload call.
        List<String> uploadFilePathList = fileService.upload(fileItemList.toArray(new FileItem[0]));
        // An empty upload result marks every sub-task result failed with the same fixed message.
        if (CollectionUtils.isEmpty(uploadFilePathList)) {
            for (FileImportSubTaskResultBean subTaskResultBean : fileImportSubTaskResultBeanList) {
                subTaskResultBean.setSuccess(Boolean.FALSE);
                subTaskResultBean.setMsg("upload remote fail.");
            }
            return dataIdVsFilePathMap;
        }
        //构造数据
        for (Map.Entry<Object, Set<String>> dataEntry : dataIdVsFilePathTempMap.entrySet()) {
            Object dataPkId = dataEntry.getKey();
            Set<String> filePathSet = dataEntry.getValue();
            // Records whose files all lacked cached content get no entry in the result map.
            if (CollectionUtils.isEmpty(filePathSet)) {
                continue;
            }
            dataIdVsFilePathMap.putIfAbsent(dataPkId, new FileImportFilePathBean(dataPkId));
            for (String uploadPath : uploadFilePathList) {
                String realPath = uploadPath;
                // A returned path without "/" is normalised with FileUtils.dealPath before
                // comparison, passing "image" for the image service.
                if(!uploadPath.contains("/")) {
                    realPath = FileUtils.dealPath(uploadPath, isPic ? "image" : null);
                }
                // A record keeps only the returned paths generated for it, so records in the same
                // batch never receive each other's files.
                if (!filePathSet.contains(realPath)) {
                    continue;
                }
                // The normalised path and the returned path are always added together, keeping the
                // bean's two lists aligned by index for buildImportFileFieldInfoBoList.
                dataIdVsFilePathMap.get(dataPkId).addRealFilePath(realPath);
                dataIdVsFilePathMap.get(dataPkId).addFilePath(uploadPath);
            }
        }

        return dataIdVsFilePathMap;
    }


    /**
     * 根据实体+bo，保存数据
     *
     * @param entityNumber
     * @param fileImportTypeBizDyn
     */
    protected void saveBizDataDyn(String entityNumber, DynamicObject fileImportTypeBizDyn) {
        // Does nothing when the entity number or object is empty; otherwise saves through the
        // generic entity service of that entity.
        if (StringUtils.isEmpty(entityNumber) || ObjectUtils.isEmpty(fileImportTypeBizDyn)) {
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        entityService.save(fileImportTypeBizDyn);
    }



    /**
     * 校验删除文件是否存在
     *
     * @param fileImportFileFieldInfoBoList 文件名所有数据
     * @param fileService
     * @return
     */
    protected List<FileImportDelValidBean> validDeleteAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, FileService fileService) {

        List<FileImportDelValidBean> validRetList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return validRetList;
        }
        LOG.info("validDeleteAttachment,fileImportFileFieldInfoBoList.size={}", fileImportFileFieldInfoBoList.size());
        long startTime = System.currentTimeMillis();
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
            Object dataPkId = fileFieldInfoBo.getDataPkId();
            // An entry whose import source is S_HR is skipped, and the entries after it are still
            // checked.
            if (StringUtils.equals(fileFieldInfoBo.getImportSource(), FileImportSourceEnum.S_HR.getValue())) {
                continue;
            }
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
                // fileId is normalised with FileUtils.dealPath, without a service type, before the
                // existence check. Each missing file yields one failed bean carrying record id,
                // fileId, entity, field and file name.
                if (!fileService.exists(FileUtils.dealPath(fileInfo.getFileId(), null))) {
                    FileImportDelValidBean validBean = new FileImportDelValidBean(dataPkId, fileInfo.getFileId(), fileFieldInfoBo.getEntityNumber(), fileFieldInfoBo.getFiledNumber());
                    validBean.setErrMsg(FileImportTipsEnum.FILE_NOT_EXIST_DEL_ERROR.getInfo());
                    validBean.setSuccess(Boolean.FALSE);
                    validBean.setFileName(fileInfo.getFileName());
                    validRetList.add(validBean);
                }
            }
        }
        LOG.info("validDeleteAttachment,fileImportFileFieldInfoBoList.size={},cost={}ms", fileImportFileFieldInfoBoList.size(), (System.currentTimeMillis() - startTime));
        return validRetList;
    }

    /**
     * 根据虚拟ID获取数据源ID
     *
     * @param virtualId
     * @return
     */
    protected Object getBizDataIdByVirtualId(Object virtualId) {
        return virtualId;
    }

    /**
     * Fills each entry from the upload result: it sets the single-delete flag, copies supportSame,
     * and gives each FileInfo the uploaded path whose real path matches its source file name.
     * Every entry's subSceneId and record id must have a matching sub-scene and path bean in the
     * given config and map.
     */
    protected void buildImportFileFieldInfoBoList(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, Map<Object, FileImportFilePathBean> dataIdVsFilePathMap, FileImportConfigBo fileImportConfigBo) {

        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || ObjectUtils.isEmpty(dataIdVsFilePathMap)
                || ObjectUtils.isEmpty(fileImportConfigBo)) {
            return;
        }

        List<FileImportSubSceneBo> fileImportSubSceneList= fileImportConfigBo.getFileImportSubSceneList();
        // Sub-scenes are keyed by id; with duplicate ids the first one is used.
        Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportSubSceneList.stream()
                .collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));

        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
            Object dataPkId = fileFieldInfoBo.getDataPkId();
            this.getBizDataIdByVirtualId(dataPkId);

            FileImportSubSceneBo fileImportSubSceneBo = subSceneBoMap.get(fileFieldInfoBo.getSubSceneId());
            boolean isSingleUpdate = fileImportSubSceneBo.isSingleUpdate();
            // singleDelFile is set only when the sub-scene's num is exactly 1 and it allows single
            // update; unBingingAttachment checks this flag before removing existing files.
            if (fileImportSubSceneBo.getNum() == 1 && isSingleUpdate) {
                fileFieldInfoBo.setSingleDelFile(Boolean.TRUE);
            }

            fileFieldInfoBo.setSupportSame(fileImportSubSceneBo.isSupportSame());
            FileImportFilePathBean filePathBean = dataIdVsFilePathMap.get(dataPkId);

            List<String> realFilePathList = filePathBean.getRealFilePathList();
            List<String> filePathList = filePathBean.getFilePathList();

            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
                // realFilePathList and filePathList are read at the same index, relying on the
                // pairing built in uploadFileAndBuildDataIdVsFilePath.
                for (int i = 0; i < realFilePathList.size(); i++) {

                    String realFilePath = realFilePathList.get(i);
                    String filePath = filePathList.get(i);

                    String[] filePathArr = realFilePath.split("/");
                    if (!ObjectUtils.isEmpty(filePathArr)) {

                        // Both sides are reduced by FileImportUtils.getFileNameByIgnoreExtension
                        // before matching. For example, a reduced real path ending in "/contract"
                        // matches a source name that reduces to "contract". When several paths
                        // match, the last one in the list becomes the fileId.
                        String fileNamePath = FileImportUtils.getFileNameByIgnoreExtension(realFilePath);
                        String sourceFileName = FileImportUtils.getFileNameByIgnoreExtension(fileInfo.getSourceFileName());
                        //分组名通过/拼接，且以 /分组名 结尾
                        if (fileNamePath.endsWith("/" + sourceFileName)) {
                            fileInfo.setFileId(filePath);
                        }
                    }

                }
            }
        }
    }
}
