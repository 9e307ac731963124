/*
 * Stand-in for the host platform's attachment-field helper. Attachment-field files are bd_attachment
 * rows (AttachmentServiceHelper.bindingAttachment); the bills' field rows are removed by the caller.
 */
package kd.bos.servicehelper.attachment;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class AttachmentFieldServiceHelper {

    private static final String ENTITY = "bd_attachment";

    /**
     * 删除附件字段的附件，文件不再被引用时一并从文件服务删除
     */
    public static void batchRemoveAtt(String entityNumber, String tableName, Object[] attIds, Object[] bizPkIds,
                                      AttachmentRemoveSource source, boolean async) {
        List<DynamicObject> attachments = EntityStore.load(ENTITY, new QFilter[]{new QFilter("id", "in", Arrays.asList(attIds))}, null);
        EntityStore.delete(ENTITY, attIds);
        for (DynamicObject attachment : attachments) {
            String url = attachment.getString("url");
            if (EntityStore.load(ENTITY, new QFilter[]{new QFilter("url", "=", url)}, null).isEmpty()) {
                FileServiceFactory.getAttachmentFileService().delete(url);
            }
        }
    }
}
