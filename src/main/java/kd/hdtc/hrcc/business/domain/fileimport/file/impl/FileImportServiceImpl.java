/*
 * Reads business records and their attachment rows through the platform entity service.
 * getBizDataDynArr loads chosen properties of the records whose id is in a given set.
 * getFileFieldTypeEnum maps a sub-task's fieldtype string to a FileFieldTypeEnum.
 * queryAttachmentByEntityId reads bos_attachment rows and keys them by the id of the record that
 * owns them. The methods share no state and can be called in any order.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileImportService;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件导入服务实现
 */
public class FileImportServiceImpl implements IFileImportService {


    /**
     * 查询业务对象动态对象
     *
     * @param entityNumber 实体主键
     * @param selectPropertiesSet 属性
     * @param dataPkIdSet 主键集合
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getBizDataDynArr(String entityNumber, Set<String> selectPropertiesSet, Set<Long> dataPkIdSet) {
        // Any empty argument gives back an empty array and runs no query, so callers never receive
        // null from this guard.
        if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(selectPropertiesSet) || CollectionUtils.isEmpty(dataPkIdSet)) {
            return new DynamicObject[0];
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        QFilter qFilter = new QFilter("id", "in", dataPkIdSet);
        // The properties are joined into one comma-separated select string, so {"name","number"}
        // becomes "name,number", in the set's iteration order.
        return entityService.query(Joiner.on(",").join(selectPropertiesSet), qFilter.toArray());
    }

    /**
     * 获取文件字段类别
     *
     * @param subTask 子任务
     * @return FileFieldTypeEnum
     */
    @Override
    public FileFieldTypeEnum getFileFieldTypeEnum(DynamicObject subTask) {
        // subTask must not be null; the enum lookup receives the raw fieldtype string unchanged.
        String fieldType = subTask.getString("fieldtype");
        return FileFieldTypeEnum.getBizModelTypeByLevel(fieldType);
    }

    /**
     * 批量通过单据主键查询单据附件
     *
     * @param entityNumber 实体主键
     * @param attachmentPanel 附件面板标识
     * @param dataPkIdSet 处理数据主键集合
     * @param fileIdSet 文件/全路径集合
     * @return Map<String, DynamicObject>
     */
    @Override
    public Map<String, DynamicObject> queryAttachmentByEntityId(String entityNumber, String attachmentPanel,
        Set<String> dataPkIdSet, Set<String> fileIdSet) {
        // The map is created first so that every early exit still returns a non-null, empty map.
        Map<String, DynamicObject> dataIdAttachmentDynGroupMap = new HashMap<>(16);
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(attachmentPanel) || CollectionUtils.isEmpty(dataPkIdSet)
            || CollectionUtils.isEmpty(fileIdSet)) {
            return dataIdAttachmentDynGroupMap;
        }
        Set<String> delFileIdSet = new HashSet<>(16);
        fileIdSet.forEach(fileId -> delFileIdSet.add(FileUtils.dealPath(fileId, null)));
        IBaseEntityService bosAttachmentService = CommonEntityServiceFactory.getEntityService("bos_attachment");
        // All four filters must match: the owning record id, the bill type equal to the entity
        // number, the attachment panel, and the file id.
        QFilter[] qFilters = {new QFilter("finterid", "in", dataPkIdSet), new QFilter("fbilltype", "=", entityNumber),
            new QFilter("fattachmentpanel", "=", attachmentPanel), new QFilter("ffileid", "in", delFileIdSet)};
        List<DynamicObject> attachmentDynList =
            bosAttachmentService.queryOriginalList("fnumber,ffileid,finterid,fbilltype,fattachmentpanel", qFilters);
        if (CollectionUtils.isEmpty(attachmentDynList)) {
            return dataIdAttachmentDynGroupMap;
        }
        // The map is keyed by finterid read as a string; when one record has several matching
        // rows, the merge keeps the later one, so two rows for "100" leave only the second.
        return attachmentDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("finterid"), dyn -> dyn, (key1, key2) -> key2));
    }

}
