/*
 * Carries the result of a delete check for one record's file: the record key, entity, field and
 * file that were checked, whether the check passed, and the error text. It reads as a success
 * until setSuccess changes it.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 *
 * 删除校验bean
 *
 */
public class FileImportDelValidBean {
    private Object dataPkId;
    /**
     * Defaults to true, so a bean that no check has touched reads as passed.
     */
    private Boolean isSuccess = true;
    private String entityNumber;
    private String fieldNumber;
    private String errMsg;
    private String fileId;
    private String fileName;

    public FileImportDelValidBean() {
    }

    /**
     * Leaves errMsg and fileName null and isSuccess at its default of true.
     */
    public FileImportDelValidBean(Object dataPkId, String fileId, String entityNumber,
                                  String fieldNumber) {
        this.dataPkId = dataPkId;
        this.fileId = fileId;
        this.entityNumber = entityNumber;
        this.fieldNumber = fieldNumber;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Boolean getSuccess() {
        return isSuccess;
    }

    public void setSuccess(Boolean success) {
        isSuccess = success;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
