/*
 * Stand-in for the host platform's attachment-field helper. Removing attachment-field files is
 * not in this stand-in yet.
 */
package kd.bos.servicehelper.attachment;

import kd.bos.exception.KDBizException;
import kd.bos.mservice.attachment.AttachmentRemoveSource;

public class AttachmentFieldServiceHelper {

    public static void batchRemoveAtt(String entityNumber, String tableName, Object[] attIds, Object[] bizPkIds,
                                      AttachmentRemoveSource source, boolean deleteFile) {
        throw new KDBizException("removing attachment-field files is not in the stand-in yet");
    }
}
