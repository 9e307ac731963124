/*
 * Serializable holder for an uploaded attachment's name and download URL, filled through the
 * two-argument constructor or the setters; the no-argument constructor leaves both fields null.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 文件导入上传附件信息：附件名称与下载地址（zip 包或映射表 Excel）
 */
public class FileImportAttachmentInfo implements Serializable {

    private static final long serialVersionUID = 2304217418559613350L;

    /** 附件名称 */
    private String fileName;

    /** 附件下载地址 */
    private String fileUrl;

    public FileImportAttachmentInfo() {
    }

    /**
     * Stores both values as given, without checking for null or empty strings.
     */
    public FileImportAttachmentInfo(String fileName, String fileUrl) {
        this.fileName = fileName;
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
