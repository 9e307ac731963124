/*
 * Serializable value object passed to a migration upload handler and returned from it. The
 * four-argument constructor fills the file name, storage address, unique key and size; the
 * uploader id, upload time and uploader name stay null unless their setters are called.
 */
package kd.sdk.hdtc.hrcc.fileimport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 迁移上传插件的文件信息：送出文件名、文件地址、文件唯一标识与大小，插件返回存储后的文件地址
 */
public class FileInfo implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable across builds while the set of
     * fields is unchanged.
     */
    private static final long serialVersionUID = -3046823453201776018L;

    /** 文件名称 */
    private String fileName;

    /** 文件地址 */
    private String fileId;

    /** 文件唯一标识 */
    private String fileUid;

    /** 文件大小 */
    private Long size;

    /** 上传人id */
    private Long createMen;

    /** 上传时间 */
    private Date createTime;

    /** 上传人名称 */
    private String createName;

    public FileInfo() {
    }

    /**
     * fileUid is the key that lets a caller match a returned entry to the one it sent, because the
     * returned fileId is the address after storage.
     */
    public FileInfo(String fileName, String fileId, String fileUid, Long size) {
        this.fileName = fileName;
        this.fileId = fileId;
        this.fileUid = fileUid;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getCreateMen() {
        return createMen;
    }

    public void setCreateMen(Long createMen) {
        this.createMen = createMen;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }
}
