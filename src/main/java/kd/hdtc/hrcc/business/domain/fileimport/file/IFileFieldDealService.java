/*
 * Declares the contract for handling file fields during an import: uploading files, building field
 * info beans from the upload result, binding attachments after success, unbinding them after
 * failure, checking whether files can be deleted, and listing attached files. The map returned by
 * the upload has the same type the bean builder takes as filePathBeanMap. The only implemented
 * piece is a default method that back-fills the creator and creation time on attachment rows with
 * raw SQL.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 文件字段处理 service
 */
public interface IFileFieldDealService {
    /**
     * The five placeholders are bound in this order: creation time, creator id, the owning data pk
     * as text, the attachment panel (the field number) and the file id. The statements are joined
     * with line breaks and sent in one execute call.
     */
    String UPDATE_T_BAS_ATTACHMENT_SQL = "UPDATE T_BAS_ATTACHMENT SET FCREATETIME = ?,FCREATEMEN = ? WHERE  FINTERID = ? AND FATTACHMENTPANEL = ? AND FFILEID = ?;";


    /**
     * 上传文件
     *
     * @param configBo             入参配置bean
     * @param fileFieldInfoBoList  文件字段信息bean list
     * @param subTaskResultList 提供关联导入结果bean
     */
    Map<Object, FileImportFilePathBean> uploadFileToRemote(
            FileImportConfigBo configBo,
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList,
            List<FileImportSubTaskResultBean> subTaskResultList);

    /**
     * 构造文件字段信息bean
     *
     * @param fileFieldInfoBoList  文件字段信息bean list
     * @param dataObjList          bill数据集合
     * @param filePathBeanMap      上传后的文件路径信息
     * @param configBo             入参配置bean
     * @param subTaskResultList    明细数据执行结果 list
     */
    void buildFileImportFileFieldInfoBo(
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList,
            List<DynamicObject> dataObjList,
            Map<Object, FileImportFilePathBean> filePathBeanMap,
            FileImportConfigBo configBo,
            List<FileImportSubTaskResultBean> subTaskResultList);

    /**
     * 导入成功后，绑定附件
     *
     * @param fileFieldInfoBoList  文件字段信息bean list
     * @param dataObjList          bill数据集合
     * @param subTaskResultList    明细数据执行结果 list
     */
    void doBingingAttachment(
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList,
            List<DynamicObject> dataObjList,
            List<FileImportSubTaskResultBean> subTaskResultList);

    /**
     * Requires a non-null file info list and a non-null data pk on each bean, since both are
     * dereferenced without checks; an empty outer list results in no database call.
     */
    default void updateAttachmentCreateInfo(List<FileImportFileFieldInfoBo> fileFieldInfoBoList) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        String entityNumber = "bos_attachment";
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileFieldInfoBoList) {
            final String filedNumber = fileFieldInfoBo.getFiledNumber();
            final Object dataPkId = fileFieldInfoBo.getDataPkId();
            final List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileFieldInfoBo.getFileInfoList();
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                Long createMen = fileInfo.getCreateMen();
                Date createTime = fileInfo.getCreateTime();
                // Files missing either the creator or the creation time are skipped, so their rows
                // keep their existing values; if every file is skipped, no SQL runs.
                if (createMen == null || createTime == null) {
                    continue;
                }
                // Every update appends to the same builder, so one field with three qualifying
                // files adds three statements, and all of them are executed together below.
                sqlBuilder.append(UPDATE_T_BAS_ATTACHMENT_SQL, createTime, createMen, dataPkId.toString(), filedNumber, fileInfo.getFileId()).append("\r\n");
            }
        }
        if (sqlBuilder.isEmpty() || StringUtils.isEmpty(entityNumber)) {
            return;
        }
        // The route comes from the DB route key of the bos_attachment entity, so the statements
        // run against the database that entity is mapped to.
        DBRoute dbRoute = DBRoute.of(MetadataUtils.getMainEntityType(entityNumber).getDBRouteKey());
        DB.execute(dbRoute, sqlBuilder);
    }

    /**
     * 执行失败的附件解绑
     *
     * @param configBo             入参配置bean
     * @param fileFieldInfoBoList  文件字段信息bean list
     * @param dataArr              bill数据集合
     * @param subTaskResultList    明细数据执行结果 list
     */
    void unBingingAttachment(
            FileImportConfigBo configBo,
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList,
            List<DynamicObject> dataArr,
            List<FileImportSubTaskResultBean> subTaskResultList);

    /**
     * 校验文件是否可删除
     *
     * @param fileFieldInfoBoList  文件字段信息bean list
     */
    List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileFieldInfoBoList);

    /**
     * 查询附件信息
     * @param fileFieldInfoBo  文件字段信息bean
     * @param dataArr          bill数据数组
     * @return 附件，Map<billPkId,附件list>
     */
    Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileFieldInfoBo, DynamicObject[] dataArr);

}
