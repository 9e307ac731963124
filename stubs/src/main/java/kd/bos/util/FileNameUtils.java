/*
 * Stand-in for the host platform's file-service path builder: <tenant>/<account>/.../<key>/<file name>.
 */
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, Object key, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachment/" + key + "/" + fileName;
    }

    public static String getImageFileName(String tenantId, String accountId, String appId, String entityNumber, Object key, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + entityNumber + "/" + key + "/" + fileName;
    }
}
