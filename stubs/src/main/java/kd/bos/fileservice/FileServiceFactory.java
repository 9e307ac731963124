/*
 * Stand-in for the host platform's file service factory: the attachment and the image service.
 */
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService("attachment");
    }

    public static FileService getImageFileService() {
        return new FileService("image");
    }
}
