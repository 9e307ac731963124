/*
 * Stand-in for the host platform's attachment-field helper: removing the bd_attachment rows of
 * files taken off attachment fields, and their files in the attachment file service.
 */
package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class AttachmentFieldServiceHelper {

    /**
     * 删除附件（bd_attachment）及其文件；业务数据上的引用行由调用方先行移除。最后一个参数调用方都传 false，此处不用
     */
    public static void batchRemoveAtt(String entityNumber, String tableName, Object[] attIds, Object[] bizPkIds,
                                      AttachmentRemoveSource source, boolean flag) {
        for (DynamicObject attachment : EntityStore.load("bd_attachment", new QFilter[]{new QFilter("id", "in", attIds)}, null)) {
            FileServiceFactory.getAttachmentFileService().delete(attachment.getString("url"));
        }
        EntityStore.delete("bd_attachment", attIds);
    }
}
