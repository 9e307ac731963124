/*
 * Handles attachment-type fields during a file import: it uploads files to the remote attachment
 * service, binds the uploaded files to business records, and removes matching attachments when
 * files are deleted or replaced. Upload and task building are passed to FileImportBaseService,
 * with the image file service switched off first. Binding groups the field-file infos by record
 * primary key, so each record gets one binding call that carries all of its files. Unbinding walks
 * each record's attachment rows and picks rows either wholesale or by matching the stored url
 * against the file ids. It then strips those rows from the in-memory records, saves them, and can
 * also ask the attachment service to remove the files, using the field's head, entry or sub-entry
 * position as the removal source.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.EntityFieldSourceEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.api.EnumResponseCode;

/**
 * 附件类型字段处理服务实现类
 */
public class AttachmentFieldDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {
    /**
     * Used only on the binding failure path below.
     */
    private static Log LOG = LogFactory.getLog(AttachmentFieldDealServiceImpl.class);

    /**
     * 上传文件到远程服务器
     *
     * @param fileImportConfigBo            文件导入配置信息
     * @param fileImportFileFieldInfoBoList 被导入文件字段信息
     * @param fileImportSubTaskResultBeanList 文件字段处理子任务结果数据
     * @return 文件路径信息
     */
    @Override
    public Map<Object, FileImportFilePathBean> uploadFileToRemote(FileImportConfigBo fileImportConfigBo,
                                                                  List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // The flag is set on the caller's config object, so it stays false after this call for
        // anything else that shares the same config.
        fileImportConfigBo.setImageFileService(Boolean.FALSE);
        return uploadToRemoteServer(fileImportConfigBo, fileImportFileFieldInfoBoList, fileImportSubTaskResultBeanList);
    }

    /**
     * 构建文件任务对象
     *
     * @param fileImportFileFieldInfoBoList 被导入文件字段信息
     * @param bizDataList                 业务数据实体列表
     * @param dataIdVsFilePathMap         远程路径信息
     * @param fileImportConfigBo           文件导入配置信息
     * @param fileImportSubTaskResultBeanList 文件字段处理子任务结果数据
     */
    @Override
    public void buildFileImportFileFieldInfoBo(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
                                               List<DynamicObject> bizDataList, Map<Object, FileImportFilePathBean> dataIdVsFilePathMap,
                                               FileImportConfigBo fileImportConfigBo, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // The sub-task result list is not passed on, so this step records nothing in it.
        buildImportFileFieldInfoBoList(fileImportFileFieldInfoBoList, bizDataList, dataIdVsFilePathMap, fileImportConfigBo);
    }

    /**
     * 附件绑定到业务数据
     *
     * @param entityNumber                元数据实体编号
     * @param dataPkId                        业务数据实体主键
     * @param attDtoList                    附件列表
     * @param fileImportSubTaskResultBean   文件导入子任务结果数据
     */
    private void bizDataBindingAttachment(String entityNumber, Object dataPkId, List<AttDto> attDtoList,
                                          FileImportSubTaskResultBean fileImportSubTaskResultBean) {
        // With no attachments, no entity number or no key, the binding is skipped silently and the
        // result bean is left as it was.
        if (!CollectionUtils.isEmpty(attDtoList) && !StringUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(dataPkId)) {
            try {
                // The key is passed as its toString form, so any key type can be bound.
                Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(entityNumber, dataPkId.toString(), attDtoList);
                AttachmentServiceHelper.bindingAttachment(bindingParam);
            } catch (Exception ex) {
                // The result bean is marked failed with the message before rethrowing, so the
                // sub-task outcome is recorded even though the exception ends the loop in
                // doBingingAttachment and leaves later records unbound.
                LOG.error("AttachmentFieldDealServiceImpl genBindingParam error  ", ex);
                // 设置错误信息
                fileImportSubTaskResultBean.setSuccess(Boolean.FALSE);
                fileImportSubTaskResultBean.setMsg(ex.getMessage());
                // 抛出异常中断处理
                throw new HDTCBizException(ThrowableUtils.toString(ex));
            }
        }
    }

    /**
     * 执行挂接附件
     * 按业务数据主键分组，每条业务数据只绑定一次附件：
     * 1，一个字段可能对应多个文件
     * 2，同一条记录下可能有多个字段导入文件信息
     *
     * @param fileImportFileFieldInfoBoList   被导入文件字段信息
     * @param bizDataList                   业务数据实体列表
     * @param fileImportSubTaskResultBeanList 文件字段处理子任务结果数据
     */
    @Override
    public void doBingingAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
                                    List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // An empty field list returns before the result list is read at all.
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return;
        }
        // Grouping by record key gives one binding call per record; for example, record 7 with
        // field a holding 2 files and field b holding 1 file forms one group of two infos, which
        // yields three AttDto objects and a single bind.
        Map<Object, List<FileImportFileFieldInfoBo>> dataIdFileGroupMap = fileImportFileFieldInfoBoList.stream()
                .collect(Collectors.groupingBy(FileImportFileFieldInfoBo::getDataPkId));
        // 根据dataPkId获取结果列表
        Map<Object, FileImportSubTaskResultBean> resultBeanMap = fileImportSubTaskResultBeanList.stream()
                .collect(Collectors.toMap(FileImportSubTaskResultBean::getDataPkId, bo -> bo, (key1, key2) -> key1));

        // Result beans are keyed by record, and the merge function keeps the first bean when keys
        // repeat, so toMap does not throw on duplicates and each group reports into that one bean.
        for (Map.Entry<Object, List<FileImportFileFieldInfoBo>> dataIdEntry : dataIdFileGroupMap.entrySet()) {
            Object dataPkId = dataIdEntry.getKey();
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList = dataIdEntry.getValue();
            // 1，组装附件绑定参数
            // 当前业务主记录数据下需要执行的附件列表
            List<AttDto> attDtoList = new ArrayList<>(10);
            // subTaskData/deleteData的实体编码是一样的，这里获取第一个记录的即可
            String entityNumber = null;

            for (FileImportFileFieldInfoBo fileFieldInfoBo : fileFieldInfoBoList) {
                List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileFieldInfoBo.getFileInfoList();
                // The first non-null entity number in the group is used for the whole record.
                if (entityNumber == null) {
                    entityNumber = fileFieldInfoBo.getEntityNumber();
                }
                for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                    AttDto attDto = new AttDto();
                    // The stored file id becomes the attachment path, and the field number becomes
                    // the attachment key, so each file is tied to the field it was imported for.
                    attDto.setPath(fileInfo.getFileId());
                    attDto.setAttKey(fileFieldInfoBo.getFiledNumber());
                    attDto.setSize(fileInfo.getSize());
                    // String concatenation turns a null key into the text "null" rather than
                    // failing here.
                    attDto.setEntryPkId(fileFieldInfoBo.getDataPkId() + "");
                    attDto.setFileName(fileInfo.getSourceFileName());
                    attDto.setDescription(new LocaleString(fileInfo.getDesc()));
                    attDtoList.add(attDto);
                }
            }
            // 绑定附件
            bizDataBindingAttachment(entityNumber, dataPkId, attDtoList, resultBeanMap.get(dataPkId));
        }
    }

    /**
     * 校验文件删除
     *
     * @param fileImportFileFieldInfoBoList 被导入文件字段信息
     * @return 被删除文件校验数据
     */

    @Override
    public List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        // The deletion check runs against the attachment file service, not the image one, which
        // matches the upload path above.
        return validDeleteAttachment(fileImportFileFieldInfoBoList, FileServiceFactory.getAttachmentFileService());
    }

    /**
     * 解绑附件
     *
     * @param fileImportConfigBo              文件导入配置信息
     * @param fileImportFileFieldInfoBoList   被导入文件字段信息
     * @param bizDataList                   业务数据实体列表
     * @param resultBeanList                文件字段处理子任务结果数据
     */
    @Override
    public void unBingingAttachment(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
                                    List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> resultBeanList) {
        // If either list is empty there is nothing to unbind, and no record is saved.
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        // Task type, field number and entity number are read only from the first info, so every
        // info in one call is treated as sharing them.
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = fileImportFileFieldInfoBoList.get(0);
        String taskType = fileImportFileFieldInfoBo.getTaskType();

        // Attachment ids from all records collect here, so the file service can be asked once for
        // the whole batch at the end.
        Set<Object> attPkIdSet = new HashSet<>(16);
        Map<Object, List<FileImportFileFieldInfoBo>> dataIdFileGroupMap = fileImportFileFieldInfoBoList.stream()
                .collect(Collectors.groupingBy(FileImportFileFieldInfoBo::getDataPkId));

        // 获取实体编码数据类型
        String entityNumber = fileImportFileFieldInfoBo.getEntityNumber();
        List<Object> bizPkIdList = new ArrayList<>(10);

        BasedataEntityType dataEntityType = null;

        for (DynamicObject bizDyn : bizDataList) {
            // 附件字段下的所有记录数据信息
            DynamicObjectCollection fieldDynCol = bizDyn.getDynamicObjectCollection(fileImportFileFieldInfoBo.getFiledNumber());
            // The type is resolved before the empty-collection skip, so a record with no
            // attachment rows can still supply the entity type needed for the alias later.
            dataEntityType = getBizEntityType(dataEntityType, bizDyn);
            if (CollectionUtils.isEmpty(fieldDynCol)) {
                continue;
            }
            // 待删除存储的附件子表ID
            Set<Object> mulPkIdSet = new HashSet<>(16);
            // 待匹配的文件ID
            Set<String> fileIdSet = getFileIdSet(dataIdFileGroupMap, bizDyn.get("id"));

            // Only records with at least one attachment row add their key, and this list is what
            // batchRemoveAtt receives.
            bizPkIdList.add(bizDyn.get("id"));
            for (DynamicObject mulBaseDyn : fieldDynCol) {
                // Each row of the multi-value attachment field points to its attachment through
                // fbasedataid, and rows without one are ignored.
                DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
                if (attachmentDyn == null) {
                    continue;
                }
                // 导入任务且需单个删除文件时，直接删除字段下的附件
                if (StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType())) {
                    // For import tasks the imported file list is not consulted: with single-delete
                    // set, every attachment in the field is selected, and without it nothing is
                    // selected for this record.
                    if (fileImportFileFieldInfoBo.getSingleDelFile()) {
                        attPkIdSet.add(attachmentDyn.get("id"));
                        mulPkIdSet.add(mulBaseDyn.get("FPKID"));
                    }
                } else {
                    // For other task types, a row is selected only when its stored url equals one
                    // of this record's raw file ids; for example, ids {p1, p2} against rows with
                    // urls p2 and p3 select only the p2 row.
                    for (String encryptionFilePath : fileIdSet) {
                        // 跟业务库存储的url进行文件路径对比
                        if (StringUtils.equals(encryptionFilePath, attachmentDyn.getString("url"))) {
                            attPkIdSet.add(attachmentDyn.get("id"));
                            mulPkIdSet.add(mulBaseDyn.get("FPKID"));
                        }
                    }
                }
            }
            // 从数据包中删除
            removeAttachmentFromBizDyn(fieldDynCol, mulPkIdSet);
        }
        // This check runs after the loop, so a failure stops the method before any save or file
        // removal.
        if (dataEntityType == null) {
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), entityNumber + " dataEntityType is null"), new Object[0]);
        }
        // When nothing matched, no row was removed from any record, so skipping the save loses no
        // change.
        if (CollectionUtils.isEmpty(attPkIdSet) || CollectionUtils.isEmpty(bizPkIdList)) {
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // Every record in the list is saved, including ones that lost no rows, so the row removals
        // are stored before the file service is called.
        entityService.save(bizDataList.toArray(new DynamicObject[0]));
        // 同步删除文件服务的文件
        if (!FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
            // Without file-service operation, the records stay saved with the rows removed, but
            // the files remain in the file service.
            return;
        }
        // One call removes all selected attachment ids for all contributing records under the
        // entity alias, and the removal source comes from where the field sits in the entity.
        AttachmentFieldServiceHelper.batchRemoveAtt(fileImportFileFieldInfoBo.getEntityNumber(),
                dataEntityType.getAlias(), attPkIdSet.toArray(), bizPkIdList.toArray(),
                AttachmentRemoveSource.getAttachmentRemoveSource(this.getFieldSourceType(
                        fileImportFileFieldInfoBo.getEntityNumber(), fileImportFileFieldInfoBo.getFiledNumber())), false);
    }

    /**
     * Returns the type already found, or casts the record's type on the first call; that cast
     * throws ClassCastException if the record's type is not a BasedataEntityType.
     */
    private BasedataEntityType getBizEntityType(BasedataEntityType dataEntityType, DynamicObject bizDyn) {
        if (dataEntityType == null) {
            dataEntityType = (BasedataEntityType) bizDyn.getDataEntityType();
        }
        return dataEntityType;
    }

    private void removeAttachmentFromBizDyn(DynamicObjectCollection fieldDynCol, Set<Object> mulPkIdSet) {
        // An empty set means no row matched, so the collection is left as it is.
        if (CollectionUtils.isEmpty(mulPkIdSet)) {
            return;
        }
        // Walking from the end keeps the positions of rows not yet visited stable while rows are
        // removed; for example, with size 3 and rows 0 and 2 matched, row 2 goes first and row 0
        // is still at index 0.
        for (int i = fieldDynCol.size() - 1; i >= 0; i--) { // 从后往前遍历
            DynamicObject delDyn = fieldDynCol.get(i);
            if (mulPkIdSet.contains(delDyn.get("FPKID"))) {
                // 删除操作
                fieldDynCol.remove(delDyn);
            }
        }
    }

    /**
     * The file ids are the union over every field info grouped under this record, so a record with
     * two imported fields is matched against the files of both.
     */
    private Set<String> getFileIdSet(Map<Object, List<FileImportFileFieldInfoBo>> dataIdFileGroupMap, Object dataPkId) {
        Set<String> fileIdSet = new HashSet<>(16);
        // An empty map gives an empty set, which makes the url comparison in the caller select
        // nothing.
        if (ObjectUtils.isEmpty(dataIdFileGroupMap)) {
            return fileIdSet;
        }
        List<FileImportFileFieldInfoBo> fileFieldInfoBoList = dataIdFileGroupMap.get(dataPkId);
        for (FileImportFileFieldInfoBo fieldInfoBo : fileFieldInfoBoList) {
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fieldInfoBo.getFileInfoList()) {
                fileIdSet.add(fileInfo.getFileId());
            }
        }
        return fileIdSet;
    }

    /**
     * 解绑并删除文件服务的文件
     *
     * @param fileImportFileFieldInfoBo   被导入文件字段信息
     * @param fileImportTypeBizDyn        文件导入类型的业务数据
     * @param fileImportSubTaskResultBean 文件导入子任务结果数据
     */
    private void unBindAndDeleteFileInService(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject fileImportTypeBizDyn, FileImportSubTaskResultBean fileImportSubTaskResultBean) {
        // This works on a single record and a single field info: it selects rows, removes them
        // from the record, saves the record and removes the files. Unlike unBingingAttachment, it
        // does not check isOpServiceFile and never writes to the result bean.
        BasedataEntityType dataEntityType = null;
        List<Object> attPkIdList = new ArrayList<>(10);
        List<Object> bizPkIdList = new ArrayList<>(10);
        Set<String> fileIdSet = fileImportFileFieldInfoBo.getFileInfoList().stream()
                .map(FileImportFileFieldInfoBo.FileInfo::getFileId).collect(Collectors.toSet());
        Set<String> fileNameSet = fileImportFileFieldInfoBo.getFileInfoList().stream()
                .map(FileImportFileFieldInfoBo.FileInfo::getFileName).collect(Collectors.toSet());
        // 获取实体编码数据类型
        dataEntityType = (BasedataEntityType) fileImportTypeBizDyn.getDataEntityType();
        buildDelAttPkIdList(fileImportFileFieldInfoBo, attPkIdList, fileIdSet, fileNameSet, fileImportTypeBizDyn);
        // The key is read with getLong, so the record's id must be numeric.
        bizPkIdList.add(fileImportTypeBizDyn.getLong("id"));
        // When nothing was selected, the method returns before saving, so the record is not
        // written.
        if (dataEntityType == null || CollectionUtils.isEmpty(attPkIdList)) {
            return;
        }
        // 保存业务数据
        saveBizDataDyn(fileImportFileFieldInfoBo.getEntityNumber(), fileImportTypeBizDyn);
        // 同步删除文件服务的文件
        AttachmentFieldServiceHelper.batchRemoveAtt(fileImportFileFieldInfoBo.getEntityNumber(),
                dataEntityType.getAlias(), attPkIdList.toArray(), bizPkIdList.toArray(),
                AttachmentRemoveSource.getAttachmentRemoveSource(this.getFieldSourceType(
                        fileImportFileFieldInfoBo.getEntityNumber(), fileImportFileFieldInfoBo.getFiledNumber())), false);
    }

    /**
     * 构建待删除的附件pkId列表
     *
     * @param fileImportFileFieldInfoBo 被导入文件字段信息
     * @param attPkIdList               附件pkId列表
     * @param fileIdSet                 文件id集合
     * @param fileNameSet               文件名称集合
     * @param bizDyn                    业务数据
     */
    private void buildDelAttPkIdList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, List<Object> attPkIdList, Set<String> fileIdSet, Set<String> fileNameSet, DynamicObject bizDyn) {
        // Selection follows the same rules as unBingingAttachment, except that each file id passes
        // through FileUtils.dealPath before it is compared with the url. Matches go into a list,
        // so one attachment appears more than once if several file ids give the same processed
        // path.
        String taskType = fileImportFileFieldInfoBo.getTaskType();

        // 附件字段下的所有记录数据信息
        DynamicObjectCollection fieldDynCol = bizDyn.getDynamicObjectCollection(fileImportFileFieldInfoBo.getFiledNumber());
        // 存储的附件子表ID
        Set<Object> mulPkIdSet = new HashSet<>(16);
        for (DynamicObject mulBaseDyn : fieldDynCol) {
            DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
            if (attachmentDyn == null) {
                continue;
            }
            // 导入任务且需单个删除文件时，直接删除字段下的附件
            if (StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType())) {
                if (fileImportFileFieldInfoBo.getSingleDelFile()) {
                    attPkIdList.add(attachmentDyn.get("id"));
                    mulPkIdSet.add(mulBaseDyn.get("FPKID"));
                }
            } else {
                for (String encryptionFilePath : fileIdSet) {
                    // 对文件路径做安全处理后再比较
                    String secAttachmentName = FileUtils.dealPath(encryptionFilePath, null);
                    // 处理后的路径与附件url一致时，一起删除
                    if (StringUtils.equals(secAttachmentName, attachmentDyn.getString("url"))) {
                        attPkIdList.add(attachmentDyn.get("id"));
                        mulPkIdSet.add(mulBaseDyn.get("FPKID"));
                    }
                }
            }
        }
        // Rows are removed from the record only when at least one row matched.
        if (CollectionUtils.isEmpty(mulPkIdSet)) {
            return;
        }
        removeAttachmentFromBizDyn(fieldDynCol, mulPkIdSet);
    }

    /**
     * 根据实体编码、字段编码获取字段属于单据头、单据分录、单据子分录
     *
     * @param entityNumber 实体编码
     * @param filedNumber  字段编码
     * @return 字段来源类型，未找到时返回空字符串
     */
    public String getFieldSourceType(String entityNumber, String filedNumber) {
        // Properties are checked in declaration order, and the first header property with the
        // field's name, or the first entry holding the field, decides the result.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            // An entry property passes the question to the entry search; an empty answer moves on
            // to the next property.
            if (StringUtils.equals(filedNumber, propertyName) || property instanceof EntryProp) { // 查找字段或分录
                if (property instanceof EntryProp) { // 查找分录
                    String entrySourceType = getEntryAndSubEntryFieldSourceType(property,filedNumber);
                    if (StringUtils.isNotEmpty(entrySourceType)) {
                        return entrySourceType;
                    }
                } else if (StringUtils.equals(filedNumber, propertyName)) { // 当前类型为字段
                    return EntityFieldSourceEnum.HEAD.getValue();
                }
            }
        }
        // The empty string is what getAttachmentRemoveSource receives when the field is neither on
        // the head nor in any entry that was searched.
        return "";
    }

    /**
     * Scans the entry's item properties: a sub-entry holding the field gives the sub-entry value,
     * and a direct item property with the field's name gives the entry value. For example, field
     * att inside sub-entry s1 of entry e1 yields the sub-entry value.
     */
    private String getEntryAndSubEntryFieldSourceType(IDataEntityProperty property,String filedNumber) {
        EntryProp entryProp = (EntryProp) property;
        IDataEntityType entryPropItemType = entryProp.getItemType();
        for (IDataEntityProperty entryPropItemTypeProperty : entryPropItemType.getProperties()) {
            // A sub-entry without the field does not end the search, so later item properties of
            // the entry are still checked.
            if (entryPropItemTypeProperty instanceof SubEntryProp) { // 分录为子分录
                SubEntryProp subEntryProp = (SubEntryProp) entryPropItemTypeProperty;
                IDataEntityType subEntryPropItemType = subEntryProp.getItemType();
                DataEntityPropertyCollection subEntryProperties = subEntryPropItemType.getProperties();
                for (IDataEntityProperty subEntryProperty : subEntryProperties) {// 从子分录中查找目标字段
                    if (StringUtils.equals(filedNumber, subEntryProperty.getName())) {
                        return EntityFieldSourceEnum.SUB_ENTRY.getValue();
                    }
                }
            } else if (StringUtils.equals(filedNumber, entryPropItemTypeProperty.getName())) { // 当前是分录字段
                return EntityFieldSourceEnum.ENTRY.getValue();
            }
        }
        // The empty string is returned when neither the entry nor any of its sub-entries holds the
        // field.
        return "";
    }

    /**
     * 根据被导入文件字段信息和业务数据实体列表，获取文件名
     *
     * @param fileImportFileFieldInfoBo 被导入文件字段信息
     * @param bizDataDynArr             业务数据实体列表
     * @return 业务数据主键与文件名列表的映射
     */
    @Override
    public Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject[] bizDataDynArr) {
        // Null field info or no records gives an empty map; otherwise every record gets a key,
        // even with no attachments, so an empty list means the record has no files.
        Map<Long, List<String>> idVsFileNameListMap = new HashMap<>(16);
        if (fileImportFileFieldInfoBo == null || ObjectUtils.isEmpty(bizDataDynArr)) {
            return idVsFileNameListMap;
        }
        for (DynamicObject bizDyn : bizDataDynArr) {
            long pkId = bizDyn.getLong("id");
            // putIfAbsent makes repeated records share one list, so names from both copies
            // accumulate under the same key.
            idVsFileNameListMap.putIfAbsent(pkId, new ArrayList<>(10));
            // 附件字段下的所有记录数据信息
            DynamicObjectCollection fieldDynCol = bizDyn.getDynamicObjectCollection(fileImportFileFieldInfoBo.getFiledNumber());
            for (DynamicObject mulBaseDyn : fieldDynCol) {
                // Names come from the attachment's name property, and rows without an attachment
                // are skipped.
                DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
                if (attachmentDyn == null) {
                    continue;
                }
                idVsFileNameListMap.get(pkId).add(attachmentDyn.getString("name"));
            }
        }
        return idVsFileNameListMap;
    }
}
