/*
 * Takes files bound for an attachment-panel field, stores them on the attachment file service,
 * ties the stored paths back to each entry's FileInfo, and registers them as attachments of the
 * business record through AttachmentServiceHelper. The usual order is uploadFileToRemote, then
 * buildFileImportFileFieldInfoBo, then doBingingAttachment. The middle step fills each FileInfo's
 * fileId and the single-delete flag. doBingingAttachment sends that fileId as the attachment url.
 * unBingingAttachment removes earlier attachments by file uid, validDeleteFile checks that files
 * due for deletion still exist, and queryFileList reads back the current attachment names per
 * record.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * @desc 附件字段上传文件
 */
public class AttachmentPanelApDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {

    private static Log LOG = LogFactory.getLog(AttachmentPanelApDealServiceImpl.class);


    @Override
    public Map<Object, FileImportFilePathBean> uploadFileToRemote(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // Clearing the flag on the shared config makes uploadFileAndBuildDataIdVsFilePath use the
        // attachment file service. It also makes it call FileUtils.dealPath without the "image"
        // argument. The config is changed in place, so later readers see false too.
        fileImportConfigBo.setImageFileService(Boolean.FALSE);
        return uploadToRemoteServer(fileImportConfigBo, fileImportFileFieldInfoBoList, fileImportSubTaskResultBeanList);
    }

    @Override
    public void buildFileImportFileFieldInfoBo(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, Map<Object, FileImportFilePathBean> dataIdVsFilePathMap,
                                               FileImportConfigBo fileImportConfigBo, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // Results are written into the entries themselves (fileId, singleDelFile, supportSame);
        // the sub-task result list is not touched here.
        this.buildImportFileFieldInfoBoList(fileImportFileFieldInfoBoList, bizDataList, dataIdVsFilePathMap, fileImportConfigBo);

    }

    /**
     * Entries are grouped by record id, so each record gets one AttachmentServiceHelper.upload
     * call covering the files of all its entries. If the upload for one record fails, that
     * record's result bean is marked failed and the exception is rethrown, so records later in the
     * map are not bound.
     */
    @Override
    public void doBingingAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) { //没有附件，直接返回
            return;
        }
        //按照DataId分组
        Map<Object, List<FileImportFileFieldInfoBo>> dataIdFileGroupMap = fileImportFileFieldInfoBoList.stream()
                .collect(Collectors.groupingBy(FileImportFileFieldInfoBo::getDataPkId));

        // Result beans are keyed by record id; when two beans share an id the first one is kept
        // and only it receives the failure status.
        Map<Object, FileImportSubTaskResultBean> resultBeanMap = fileImportSubTaskResultBeanList.stream()
                .collect(Collectors.toMap(FileImportSubTaskResultBean::getDataPkId, bo -> bo,(key1,key2)->key1));
        // Gathers the entries of every record handled so far; after each successful upload the
        // whole gathered list is passed to updateAttachmentCreateInfo.
        List<FileImportFileFieldInfoBo> allFileFieldInfoBoList=new ArrayList<>(10);
        for (Map.Entry<Object, List<FileImportFileFieldInfoBo>> dataEntry : dataIdFileGroupMap.entrySet()) {
            Object dataPkId = dataEntry.getKey();
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList = dataEntry.getValue();
            allFileFieldInfoBoList.addAll(fileFieldInfoBoList);
            List<Map<String, Object>> attachmentList = new ArrayList<>(10);
            // One timestamp per record, shared as "lastModified" by all of its attachment maps.
            long lastModifiedTime = DateTimeUtils.getNowDateTime().getTime();
            String entityNumber = null;
            String fieldNumber = null;
            for (FileImportFileFieldInfoBo fieldInfoBo : fileFieldInfoBoList) {
                // Entity and field numbers come from the first entry of the group only, so all
                // files of one record are uploaded under that single field.
                if (entityNumber == null) {
                    entityNumber = fieldInfoBo.getEntityNumber();
                    fieldNumber = fieldInfoBo.getFiledNumber();
                }
                this.buildAttachmentList(attachmentList, lastModifiedTime, fieldInfoBo);
            }
            try {
                // Each map's "url" is the fileId set by buildFileImportFileFieldInfoBo, which is
                // why that step must run before this one.
                AttachmentServiceHelper.upload(entityNumber, dataPkId, fieldNumber, attachmentList);
                updateAttachmentCreateInfo( allFileFieldInfoBoList);
            } catch (Exception exception) {
                LOG.error("doBingingAttachment,is,excption.", exception);
                FileImportSubTaskResultBean taskResultBean = resultBeanMap.get(dataPkId);
                taskResultBean.setSuccess(Boolean.FALSE);
                taskResultBean.setMsg(exception.getMessage());
                // Rethrowing with the full stack text stops the remaining records after the
                // failing record's bean has been marked.
                throw new HDTCBizException(ThrowableUtils.toString(exception));
            }
        }
    }

    /**
     * 构造附件参数
     *
     * @param attachments
     * @param lastModifiedTime
     * @param fieldInfoBo
     */
    private void buildAttachmentList(List<Map<String, Object>> attachments, long lastModifiedTime, FileImportFileFieldInfoBo fieldInfoBo) {

        // Builds one map per FileInfo in the key layout AttachmentServiceHelper.upload reads.
        // "url" carries the uploaded path and "uid" the file uid, which unBingingAttachment later
        // uses to remove the attachment.
        for (FileImportFileFieldInfoBo.FileInfo fileInfo : fieldInfoBo.getFileInfoList()) {
            Map<String, Object> uploadFileMap = new HashMap<>(16);
            uploadFileMap.put("entitynum", fieldInfoBo.getEntityNumber());
            uploadFileMap.put("billPkId", fieldInfoBo.getDataPkId());
            uploadFileMap.put("lastModified", lastModifiedTime);
            uploadFileMap.put("name", fileInfo.getSourceFileName());
            uploadFileMap.put("url", fileInfo.getFileId());
            uploadFileMap.put("size", fileInfo.getSize());
            uploadFileMap.put("status", "success");
            uploadFileMap.put("uid", fileInfo.getFileUid());
            uploadFileMap.put("fattachmentpanel", fieldInfoBo.getFiledNumber());
            uploadFileMap.put("description", fileInfo.getDesc());
            attachments.add(uploadFileMap);
        }
    }


    /**
     * In op-service file mode, each file is removed at once per record through
     * AttachmentServiceHelper.remove. Otherwise non-empty uids are collected and deleted together
     * from bos_attachment by fnumber.
     */
    @Override
    public void unBingingAttachment(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> resultBeanList) {

        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return;
        }
        List<String> attRelFileUidList = new ArrayList<>(10);
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
            String taskType = fileFieldInfoBo.getTaskType();
            // A break, not a continue: the first import entry without the single-delete flag ends
            // the scan, and later entries are left untouched whatever their task type.
            if (StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType()) && !fileFieldInfoBo.getSingleDelFile()) {
                break;//导入且非单组更新时不再处理
            }
            if (FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
                for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
                    AttachmentServiceHelper.remove(fileFieldInfoBo.getEntityNumber(), fileFieldInfoBo.getDataPkId(), fileInfo.getFileUid());
                }
            } else {
                for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
                    if (StringUtils.isEmpty(fileInfo.getFileUid())) {
                        continue;
                    }
                    attRelFileUidList.add(fileInfo.getFileUid());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(attRelFileUidList)) {
            IBaseEntityService bosAttachmentService = CommonEntityServiceFactory.getEntityService("bos_attachment");
            // The filter is only fnumber IN the collected uids, with no record id, so every
            // bos_attachment row carrying one of those uids is deleted.
            bosAttachmentService.deleteByFilter(new QFilter[]{
                    new QFilter("fnumber", "in", attRelFileUidList)
            });
            //删除文件服务器附件信息
            this.deleteFileServerAttach(fileImportConfigBo, attRelFileUidList);
        }
    }




    /**
     * 删除文件服务器附件
     *
     * @param fileImportConfigBo
     * @param attRelFileUidList
     */
    private void deleteFileServerAttach(FileImportConfigBo fileImportConfigBo, List<String> attRelFileUidList) {

        // Returns at once unless the config is in op-service file mode.
        if(!FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
            return;
        }
        // Deletion runs on a single-thread pool, so this method returns before any file is
        // removed. The uid list is read later by that task and must not be changed by the caller
        // afterwards.
        ThreadPool threadPool = ExecutorFactory.getSingleThreadPool();
        threadPool.execute(() -> {
            for (String url : attRelFileUidList) {
                // A file is deleted from the attachment file service, and its bill-file mapping
                // record dropped, only when no attachment still refers to that path.
                boolean canDelete = !AttachmentServiceHelper.checkRefByPath(url);
                if (canDelete) {
                    FileServiceFactory.getAttachmentFileService().delete(url);
                    BillFileMappingWriter.removeMappingRecord(url, "attach");
                }
            }
        });
    }

    /**
     * 校验删除文件是否存在
     *
     * @param fileImportFileFieldInfoBoList
     * @return
     */
    @Override
    public List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        return this.validDeleteAttachment(fileImportFileFieldInfoBoList, FileServiceFactory.getAttachmentFileService());
    }

    /**
     * 获得文件名
     *
     * @param fileImportFileFieldInfoBo
     * @param bizDataDynArr
     * @return
     */
    @Override
    public Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject[] bizDataDynArr) {

        // Maps each record id to the names of its attachments in the given field. The map is empty
        // when the entry is null or no objects are given.
        Map<Long, List<String>> idVsFileNameListMap = new HashMap<>(16);
        if (fileImportFileFieldInfoBo == null || ObjectUtils.isEmpty(bizDataDynArr)) {
            return idVsFileNameListMap;
        }
        // Record ids are read from each object's "id" as long and deduplicated before the query.
        Map<String, List<Map<String, Object>>> dataAttachmentListMap = AttachmentServiceHelper.getAttachments(fileImportFileFieldInfoBo.getEntityNumber(),
                Arrays.stream(bizDataDynArr).map(dyn -> dyn.getLong("id")).distinct().toArray(),
                fileImportFileFieldInfoBo.getFiledNumber(), false);
        for (Map.Entry<String, List<Map<String, Object>>> entry : dataAttachmentListMap.entrySet()) {
            String dataIdStr = entry.getKey();
            List<Map<String, Object>> dataAttachmentMapList = entry.getValue();
            // Keys come back as strings and are parsed to long; a non-numeric key would throw
            // NumberFormatException.
            long dataPkId = Long.parseLong(dataIdStr);
            idVsFileNameListMap.putIfAbsent(dataPkId, new ArrayList<>(10));
            List<String> dataAttachmentList = idVsFileNameListMap.get(dataPkId);
            for (Map<String, Object> dataAttachmentMap : dataAttachmentMapList) {
                dataAttachmentList.add((String) dataAttachmentMap.get("name"));
            }
        }

        return idVsFileNameListMap;
    }



}
