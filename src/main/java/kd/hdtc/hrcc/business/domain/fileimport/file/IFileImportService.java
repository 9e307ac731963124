package kd.hdtc.hrcc.business.domain.fileimport.file;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;

/**
 * 文件导入 服务类
 */
public interface IFileImportService {

    /**
     * 根据入参获取业务数据信息
     *
     * @param entityId      单据标识
     * @param selectFields  字段信息
     * @param billIds       单据ids
     * @return              业务数据集合
     */
    DynamicObject[] getBizDataDynArr(String entityId, Set<String> selectFields, Set<Long> billIds);

    /**
     * 获取字段的文件来源类型
     *
     * @param fieldDyn 字段信息动态对象
     * @return 文件来源类型枚举
     */
    FileFieldTypeEnum getFileFieldTypeEnum(DynamicObject fieldDyn);

    /**
     * 根据附件panelId或attachmentId查询附件数据
     *
     * @param entityNumber    billNumber
     * @param attachmentPanel attachmentId panelId
     * @param dataPkIdSet     billPkId
     * @param fileIdSet       附件ids
     * @return Map<表达式Id,附件>
     */
    Map<String/*表达式Id*/, DynamicObject> queryAttachmentByEntityId(String entityNumber, String attachmentPanel, Set<String> dataPkIdSet, Set<String> fileIdSet);
}
