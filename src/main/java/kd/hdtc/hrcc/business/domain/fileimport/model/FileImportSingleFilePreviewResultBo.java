/*
 * Holds the validation outcome for one file, identified by its zip path and file name, and starts
 * as a success with no errors. Validators call buildFailMsg once per problem, which switches the
 * status to FAIL and keeps every message. The batch result later joins those messages into one
 * failure text, or copies the field list and sameSize into a success bean.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;

/**
 * @desc 导入前置校验单文件结果存储bo
 */
public class FileImportSingleFilePreviewResultBo implements Serializable {
    private static final long serialVersionUID = -1438512103957880993L;

    public FileImportSingleFilePreviewResultBo() {
        // do nothing!
    }

    /**
     * Used by the batch result's get-or-create lookup, so every field other than the two names
     * starts at its default.
     */
    public FileImportSingleFilePreviewResultBo(String zipName,String fileName) {
        this.zipName = zipName;
        this.fileName = fileName;
    }

    /**
     * 多级压缩包名称
     */
    private String zipName;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件前置校验结果
     */
    private String previewStatus = FileImportPreviewStatusEnum.SUCCESS.getStatus();

    /**
     * 文件是否存在校验结果
     */
    private String fileExistStatus = FileImportPreviewStatusEnum.SUCCESS.getStatus();

    /**
     * 文件前置校验错误信息
     */
    private List<String> errorMsgList = new ArrayList<>(10);

    /**
     * 导入文件各唯一标识信息 key-唯一标识 value-唯一标识值
     */
    private Map<String, String> keyFiledValue;

    /**
     * 前置校验字段模型属性
     */
    private List<FileImportFieldBo> fileImportFieldBoList = new ArrayList<>(10);

    /**
     * 相同文件数量
     */
    private int sameSize;

    /**
     * 校验失败，封装校验失败原因
     * @param errorMsg 错误消息
     */
    public void buildFailMsg(String errorMsg){
        // Once failed, the status stays FAIL, since nothing here resets it; later calls only
        // append, so two problems give two list entries. fileExistStatus is tracked separately and
        // is not changed by this method.
        this.previewStatus = FileImportPreviewStatusEnum.FAIL.getStatus();
        this.errorMsgList.add(errorMsg);
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    /**
     * Replacing the list with null makes buildFailMsg, and the batch step that joins failure
     * messages, throw NullPointerException.
     */
    public void setErrorMsgList(List<String> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }

    public Map<String, String> getKeyFiledValue() {
        return keyFiledValue;
    }

    public void setKeyFiledValue(Map<String, String> keyFiledValue) {
        this.keyFiledValue = keyFiledValue;
    }

    public List<FileImportFieldBo> getFileImportFieldBoList() {
        return fileImportFieldBoList;
    }

    public void setFileImportFieldBoList(List<FileImportFieldBo> fileImportFieldBoList) {
        this.fileImportFieldBoList = fileImportFieldBoList;
    }

    /**
     * Zero unless set; the batch result copies it unchanged into the success bean.
     */
    public int getSameSize() {
        return sameSize;
    }

    public void setSameSize(int sameSize) {
        this.sameSize = sameSize;
    }

    public String getFileExistStatus() {
        return fileExistStatus;
    }

    public void setFileExistStatus(String fileExistStatus) {
        this.fileExistStatus = fileExistStatus;
    }
}
