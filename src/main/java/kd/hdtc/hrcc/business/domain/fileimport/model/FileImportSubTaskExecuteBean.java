/*
 * Carries the inputs for one batch of import sub-tasks: the sub-task records, business data and
 * attachment records as platform DynamicObject lists, plus the import configuration and the
 * per-file field information. It holds references only; the constructor and setters store the
 * lists they receive, so later changes made by the caller stay visible through this bean.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc 批量子任务执行参数
 */
public class FileImportSubTaskExecuteBean implements Serializable {
    private static final long serialVersionUID = -3081145362275091228L;
    /**
     * 当前执行的子任务
     */
    private List<DynamicObject> subTaskList;
    /**
     * 文件导入配置模型
     */
    private FileImportConfigBo fileImportConfigBo;
    /**
     * 业务实体数据
     */
    private List<DynamicObject> bizDataList;
    /**
     * 导入导出附件实体对象集合
     */
    private List<DynamicObject> attachmentDynList;

    /**
     * 批量子任务执行文件信息
     */
    private List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList = new ArrayList<>(10);

    public FileImportSubTaskExecuteBean() {
        // do nothing!
    }

    /**
     * Sets four of the five fields; the file field info list keeps its empty default, so callers
     * can add to it through the getter.
     */
    public FileImportSubTaskExecuteBean(List<DynamicObject> subTaskList,FileImportConfigBo fileImportConfigBo,List<DynamicObject> bizDataList,List<DynamicObject> attachmentDynList) {
        this.subTaskList = subTaskList;
        this.fileImportConfigBo = fileImportConfigBo;
        this.bizDataList = bizDataList;
        this.attachmentDynList = attachmentDynList;
    }

    public List<DynamicObject> getSubTaskList() {
        return subTaskList;
    }

    public void setSubTaskList(List<DynamicObject> subTaskList) {
        this.subTaskList = subTaskList;
    }

    public FileImportConfigBo getFileImportConfigBo() {
        return fileImportConfigBo;
    }

    public void setFileImportConfigBo(FileImportConfigBo fileImportConfigBo) {
        this.fileImportConfigBo = fileImportConfigBo;
    }

    public List<DynamicObject> getBizDataList() {
        return bizDataList;
    }

    public void setBizDataList(List<DynamicObject> bizDataList) {
        this.bizDataList = bizDataList;
    }

    public List<DynamicObject> getAttachmentDynList() {
        return attachmentDynList;
    }

    public void setAttachmentDynList(List<DynamicObject> attachmentDynList) {
        this.attachmentDynList = attachmentDynList;
    }


    public List<FileImportFileFieldInfoBo> getFileImportFileFieldInfoBoList() {
        return fileImportFileFieldInfoBoList;
    }

    /**
     * Replaces the list reference; passing null removes the empty default, and callers that then
     * add through the getter would throw NullPointerException.
     */
    public void setFileImportFileFieldInfoBoList(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        this.fileImportFileFieldInfoBoList = fileImportFileFieldInfoBoList;
    }
}
