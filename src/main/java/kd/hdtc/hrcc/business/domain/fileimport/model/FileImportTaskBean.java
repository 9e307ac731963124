/*
 * Serializable display bean for file import tasks in list and detail views, with one getter and
 * setter per field and no logic of its own. The fields are independent: setting id does not fill
 * idStr, and setting taskStatus does not fill taskStatusName, so whoever builds the bean must set
 * each pair. taskId is a text field separate from the long id. The counts use mixed types: failNum
 * is an int while successNum is a long. The flag hasFailData is held as a String, not a boolean.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 文件导入任务列表、详情的展示信息
 */
public class FileImportTaskBean implements Serializable {

    private static final long serialVersionUID = -5520416318237408711L;

    /** 任务id */
    private long id;

    /** 任务id文本 */
    private String idStr;

    /** 任务名称 */
    private String taskName;

    /** 任务编码 */
    private String taskNumber;

    /** 导入场景名称 */
    private String configName;

    /** 调度任务id */
    private String taskId;

    /** 任务状态 */
    private String taskStatus;

    /** 任务状态名称 */
    private String taskStatusName;

    /** 修改时间 */
    private Date modifyTime;

    /** 创建时间 */
    private Date createTime;

    /** 创建人 */
    private String creatorName;

    /** 业务领域 */
    private String business;

    /** 任务类型 */
    private String taskType;

    /** 是否有失败数据 */
    private String hasFailData;

    /** 失败数 */
    private int failNum;

    /** 执行进度 */
    private int taskProcess;

    /** 成功数 */
    private long successNum;

    /** 失败原因 */
    private String failureReason;

    /**
     * Numeric task id, which is 0 until set because primitive fields default to zero.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Text form of the id, kept apart from id and null until set.
     */
    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * The status name is held apart from the status code, and no mapping between the two is done
     * here.
     */
    public String getTaskStatusName() {
        return taskStatusName;
    }

    public void setTaskStatusName(String taskStatusName) {
        this.taskStatusName = taskStatusName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * A String flag, and its allowed values are not checked here.
     */
    public String getHasFailData() {
        return hasFailData;
    }

    public void setHasFailData(String hasFailData) {
        this.hasFailData = hasFailData;
    }

    /**
     * An int count, while getSuccessNum returns a long, so a sum of the two must be widened to
     * long.
     */
    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    /**
     * Progress is held as an int, and the setter enforces no range such as 0 to 100.
     */
    public int getTaskProcess() {
        return taskProcess;
    }

    public void setTaskProcess(int taskProcess) {
        this.taskProcess = taskProcess;
    }

    public long getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(long successNum) {
        this.successNum = successNum;
    }

    /**
     * Null until set, and cleared only by passing null to the setter.
     */
    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
