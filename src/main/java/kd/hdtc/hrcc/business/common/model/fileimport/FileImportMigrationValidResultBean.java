/*
 * Gathers the result of validating one migration record of an import. It holds the IDs of the
 * migration, scene configuration, business data, target entity and field, uploader and file, plus
 * a success flag and the accumulated error text. A result starts successful; each fail call
 * appends a message, marks the result failed and returns the same object, so failures can be
 * chained. Because the class is Serializable, every value stored in its fields, including
 * fileEntityId, must be serializable for the object to serialize.
 */
package kd.hdtc.hrcc.business.common.model.fileimport;

import java.io.Serializable;

import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @description 校验导入业务相关数据结果实体
 */
public class FileImportMigrationValidResultBean implements Serializable {

    private static final long serialVersionUID = -5675497792795261907L;
    private Long migrationId;
    /**
     * 基础资料文件类型数据唯一指向ID
     */
    private Object fileEntityId;
    private Long sceneConfId;
    private Long subSceneConf;
    private Long bizDataId;
    private String tarFieldNum;
    private String tarEntityNum;
    private Long uploadAuthorId;
    /**
     * Starts TRUE, so a result that never sees a fail call counts as passed.
     */
    private Boolean isSuccess = Boolean.TRUE;
    private StringBuilder errMsgSb = new StringBuilder();
    private String fileUid;

    public FileImportMigrationValidResultBean() {
    }

    public FileImportMigrationValidResultBean(Long migrationId) {
        this.migrationId = migrationId;
    }

    public FileImportMigrationValidResultBean(Long migrationId, String fileUid) {
        this.migrationId = migrationId;
        this.fileUid = fileUid;
    }

    /**
     * Appends errMsg and clears the success flag; nothing here sets it back to true. Calling
     * fail("a") and then fail("b") leaves "a", a semicolon, CRLF and "b" in the text.
     */
    public FileImportMigrationValidResultBean fail(String errMsg) {
        buildValidMigrationSb(this.errMsgSb, errMsg);
        this.isSuccess = Boolean.FALSE;
        return this;
    }

    /**
     * 构建迁移数据失败消息
     * @param validSb 已有的错误消息
     * @param errMsg 追加的错误消息
     */
    private void buildValidMigrationSb(StringBuilder validSb, String errMsg) {
        // The semicolon-plus-CRLF separator goes only between messages, so the first message has
        // none. An empty errMsg on a later call still adds a bare separator.
        if (StringUtils.isNotEmpty(validSb.toString())) {
            validSb.append(";").append("\r\n").append(errMsg);
        } else {
            validSb.append(errMsg);
        }
    }

    public Long getMigrationId() {
        return migrationId;
    }

    public void setMigrationId(Long migrationId) {
        this.migrationId = migrationId;
    }

    public Long getSceneConfId() {
        return sceneConfId;
    }

    public void setSceneConfId(Long sceneConfId) {
        this.sceneConfId = sceneConfId;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTarFieldNum() {
        return tarFieldNum;
    }

    public void setTarFieldNum(String tarFieldNum) {
        this.tarFieldNum = tarFieldNum;
    }

    public String getTarEntityNum() {
        return tarEntityNum;
    }

    public void setTarEntityNum(String tarEntityNum) {
        this.tarEntityNum = tarEntityNum;
    }

    public Long getUploadAuthorId() {
        return uploadAuthorId;
    }

    public void setUploadAuthorId(Long uploadAuthorId) {
        this.uploadAuthorId = uploadAuthorId;
    }

    public Boolean getSuccess() {
        return isSuccess;
    }

    /**
     * Changes only the flag; text gathered by fail is not cleared.
     */
    public void setSuccess(Boolean success) {
        isSuccess = success;
    }

    public StringBuilder getErrMsgSb() {
        return errMsgSb;
    }

    /**
     * Replaces the builder that later fail calls append to, and a null here makes the next fail
     * throw NullPointerException.
     */
    public void setErrMsgSb(StringBuilder errMsgSb) {
        this.errMsgSb = errMsgSb;
    }

    public Object getFileEntityId() {
        return fileEntityId;
    }

    public void setFileEntityId(Object fileEntityId) {
        this.fileEntityId = fileEntityId;
    }

    public Long getSubSceneConf() {
        return subSceneConf;
    }

    public void setSubSceneConf(Long subSceneConf) {
        this.subSceneConf = subSceneConf;
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }
}
