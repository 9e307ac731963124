/*
 * Records the outcome of one import sub-task: the sub-task and entity it belongs to, an optional
 * data primary key, a success flag with a message, and file and task identifiers. It starts as a
 * success, and fail switches it to failure and stores the reason. Failed file names accumulate in
 * a list that can only be appended to through its getter.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc 批量导入子任务执行结果Bean
 */
public class FileImportSubTaskResultBean implements Serializable {

    private static final long serialVersionUID = 7295758160211727567L;

    /**
     * 子任务ID
     */
    private Long subTaskId;
    /**
     * 实体标识
     */
    private String entityNumber;

    private Object dataPkId;

    private Boolean success = Boolean.TRUE;

    private String msg;

    /**
     * Final with no setter, so the same list instance lasts for the bean's lifetime and callers
     * add names through getFailFileNameList.
     */
    private final List<String> failFileNameList = new ArrayList<>(10);

    private String fileId;
    private Long taskId;
    private String fileUid;

    public FileImportSubTaskResultBean() {

    }

    public FileImportSubTaskResultBean(String entityNumber,Long subTaskId) {
        this.entityNumber = entityNumber;
        this.subTaskId = subTaskId;
    }

    public FileImportSubTaskResultBean(String entityNumber,Long subTaskId, Object dataPkId){
        this.entityNumber = entityNumber;
        this.subTaskId = subTaskId;
        this.dataPkId = dataPkId;
    }

    /**
     * Overwrites any earlier message, so only the last reason is kept; only setSuccess can set the
     * flag back to TRUE.
     */
    public void fail(String msg) {
        this.success = Boolean.FALSE;
        this.msg = msg;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public Boolean getSuccess() {
        return success;
    }

    /**
     * As a Boolean wrapper, the flag can be set to null here, and unboxing that value in a
     * condition would throw NullPointerException.
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<String> getFailFileNameList() {
        return failFileNameList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }



    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }
}
