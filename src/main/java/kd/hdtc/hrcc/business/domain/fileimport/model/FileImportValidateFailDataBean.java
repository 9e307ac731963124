/*
 * Records one file that failed validation: the archive it came from, its extracted and original
 * names, the failure message, its row number and its file uid. Every field starts null and is only
 * changed through its setter, and the getters return values unchanged. The class is Serializable,
 * so all field types stay serializable too.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 文件导入失败校验数据
 */
public class FileImportValidateFailDataBean implements Serializable {

    /**
     * Fixed serial identifier. Changing it breaks deserialization of instances written earlier.
     */
    private static final long serialVersionUID = -3756324454173890257L;

    private String zipName;

    private String zipUrl;

    private String fileName;

    private String sourceFileName;

    private String failMsg;

    /**
     * Boxed Integer with no default, so it is null until set. FileImportValidateSuccessDataBean,
     * by contrast, starts its row number at 0.
     */
    private Integer rowNum;

    /**
     * Plain property with no generation, unlike the success bean, whose getter creates a uid when
     * empty.
     */
    private String fileUid;

    /**
     * Gets zip name.
     *
     * @return the zip name
     */
    public String getZipName() {
        return zipName;
    }

    /**
     * Sets zip name.
     *
     * @param zipName the zip name
     */
    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    /**
     * Gets zip url.
     *
     * @return the zip url
     */
    public String getZipUrl() {
        return zipUrl;
    }

    /**
     * Sets zip url.
     *
     * @param zipUrl the zip url
     */
    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    /**
     * Gets file name.
     *
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets file name.
     *
     * @param fileName the file name
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Gets fail msg.
     *
     * @return the fail msg
     */
    public String getFailMsg() {
        return failMsg;
    }

    /**
     * Sets fail msg.
     *
     * @param failMsg the fail msg
     */
    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    /**
     * Gets source file name.
     *
     * @return the source file name
     */
    public String getSourceFileName() {
        return sourceFileName;
    }

    /**
     * Sets source file name.
     *
     * @param sourceFileName the source file name
     */
    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    /**
     * Gets row num.
     *
     * @return the row num
     */
    public Integer getRowNum() {
        // Returns null if setRowNum was never called, so unboxing it to int throws
        // NullPointerException.
        return rowNum;
    }

    /**
     * Sets row num.
     *
     * @param rowNum the row num
     */
    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    /**
     * Gets file uid.
     *
     * @return the file uid
     */
    public String getFileUid() {
        // Returns exactly what was last set, including null or an empty string.
        return fileUid;
    }

    /**
     * Sets file uid.
     *
     * @param fileUid the file uid
     */
    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }
}
