/*
 * Carries the inputs and intermediate results of executing one file-import task: sub-task records,
 * the import configuration, business data records, attachment records and per-field info. The
 * three-argument constructor sets the sub-tasks, config and keyed business data. bizDataList and
 * attachmentDynList stay null until their setters run, while the field info list starts empty. All
 * getters hand back the stored references, so holders of this bean share and mutate the same
 * collections.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 文件执行Bean
 */
public class FileImportTaskExecuteBean implements Serializable {

    /**
     * Fixed serial identifier. Changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3081145362275091228L;

    private List<DynamicObject> subTaskList;

    private FileImportConfigBo fileImportConfigBo;

    private List<DynamicObject> bizDataList;

    private List<DynamicObject> attachmentDynList;

    /**
     * Keys are typed Object, so lookups depend on the equals and hashCode of whatever key type the
     * filler uses.
     */
    private Map<Object, DynamicObject> bizDataDynMap;

    /**
     * 文件导入场景-字段信息列表
     */
    private List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList = new ArrayList<>(10);

    /**
     * Instantiates a new File import task execute bean.
     */
    public FileImportTaskExecuteBean() {
    }

    /**
     * Instantiates a new File import task execute bean.
     *
     * @param subTaskList        the sub task list
     * @param fileImportConfigBo the file import config bo
     * @param bizDataDynMap      the biz data dyn map
     */
    public FileImportTaskExecuteBean(List<DynamicObject> subTaskList, FileImportConfigBo fileImportConfigBo,
            Map<Object, DynamicObject> bizDataDynMap) {
        // References are stored without copying, so later changes to the passed list or map show
        // through this bean.
        this.subTaskList = subTaskList;
        this.fileImportConfigBo = fileImportConfigBo;
        this.bizDataDynMap = bizDataDynMap;
    }

    /**
     * 功能描述：Gets getSubTaskList.
     *
     * @return the List<DynamicObject>
     */
    public List<DynamicObject> getSubTaskList() {
        return subTaskList;
    }

    /**
     * 功能描述：set
     *
     * @param subTaskList
     */
    public void setSubTaskList(List<DynamicObject> subTaskList) {
        this.subTaskList = subTaskList;
    }

    /**
     * 功能描述：Gets getFileImportConfigBo.
     *
     * @return the FileImportConfigBo
     */
    public FileImportConfigBo getFileImportConfigBo() {
        return fileImportConfigBo;
    }

    /**
     * 功能描述：set
     *
     * @param fileImportConfigBo
     */
    public void setFileImportConfigBo(FileImportConfigBo fileImportConfigBo) {
        this.fileImportConfigBo = fileImportConfigBo;
    }

    /**
     * 功能描述：Gets getBizDataList.
     *
     * @return the List<DynamicObject>
     */
    public List<DynamicObject> getBizDataList() {
        return bizDataList;
    }

    /**
     * 功能描述：set
     *
     * @param bizDataList
     */
    public void setBizDataList(List<DynamicObject> bizDataList) {
        this.bizDataList = bizDataList;
    }

    /**
     * 功能描述：Gets getAttachmentDynList.
     *
     * @return the List<DynamicObject>
     */
    public List<DynamicObject> getAttachmentDynList() {
        return attachmentDynList;
    }

    /**
     * 功能描述：set
     *
     * @param attachmentDynList
     */
    public void setAttachmentDynList(List<DynamicObject> attachmentDynList) {
        this.attachmentDynList = attachmentDynList;
    }

    /**
     * Gets file import file field info bo list.
     *
     * @return the file import file field info bo list
     */
    public List<FileImportFileFieldInfoBo> getFileImportFileFieldInfoBoList() {
        // Non-null by default, but setFileImportFileFieldInfoBoList can replace it with null.
        return fileImportFileFieldInfoBoList;
    }

    /**
     * Sets file import file field info bo list.
     *
     * @param fileImportFileFieldInfoBoList the file import file field info bo list
     */
    public void setFileImportFileFieldInfoBoList(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        this.fileImportFileFieldInfoBoList = fileImportFileFieldInfoBoList;
    }

    /**
     * 功能描述：Gets getBizDataDynMap.
     *
     * @return the Map<Object, DynamicObject>
     */
    public Map<Object, DynamicObject> getBizDataDynMap() {
        // Null after the no-argument constructor until setBizDataDynMap or the three-argument
        // constructor supplies a map.
        return bizDataDynMap;
    }

    /**
     * 功能描述：set
     *
     * @param bizDataDynMap
     */
    public void setBizDataDynMap(Map<Object, DynamicObject> bizDataDynMap) {
        this.bizDataDynMap = bizDataDynMap;
    }
}
