/*
 * Describes the files to import or delete for one record field: the scene, app, entity, record key
 * and field, a few task options, and a list of FileInfo entries. Each FileInfo records one file's
 * source zip and Excel row, its temporary and zip locations, its identifiers, and its creator and
 * creation time. A new object defaults to the import task type, single-file deletion off and an
 * empty file list to which entries can be appended.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.util.FileUtils;

/**
 *
 * 文件导入文件字段信息bo
 *
 */
public class FileImportFileFieldInfoBo implements Serializable {

    private static final long serialVersionUID = 4448695625936739502L;

    /**
     * 导入场景
     */
    private String sceneNumber;


    /**
     * 模块AppId
     */
    private String appId;
    /**
     * 实体编号
     */
    private String entityNumber;
    /**
     * 主键
     */
    private Object dataPkId;
    /**
     * 字段编号
     */
    private String filedNumber;
    /**
     * 是否单文件删除
     */
    private Boolean singleDelFile = Boolean.FALSE;
    /**
     * 是否支持同名文件
     */
    private Boolean isSupportSame;
    /**
     * 文件信息集合
     */
    private List<FileInfo> fileInfoList = new ArrayList<>(10);

    /**
     * 任务类型,参见FileImportTaskTypeEnum
     */
    private String taskType = FileImportTaskTypeEnum.IMPORT.getType();

    /**
     * 子导入场景id
     */
    private Long subSceneId;

    /**
     * 导入来源
     */
    private String importSource;

    /**
     * Relies on the field initializers. taskType is FileImportTaskTypeEnum.IMPORT's type,
     * singleDelFile is false, fileInfoList is an empty ArrayList, and isSupportSame is null.
     */
    public FileImportFileFieldInfoBo() {

    }

    /**
     * Leaves filedNumber and importSource null. The defaults of taskType, singleDelFile,
     * isSupportSame and fileInfoList still apply.
     */
    public FileImportFileFieldInfoBo(String sceneNumber, String appId, String entityNumber,
                                     Object dataPkId, Long subSceneId) {
        this.sceneNumber = sceneNumber;
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.dataPkId = dataPkId;
        this.subSceneId = subSceneId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    /**
     * Returns the live list, so entries added through it belong to this object. setFileInfoList
     * can replace it, including with null.
     */
    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    /**
     * One file in the batch. A new entry has size 0, rowNum 0 and existInZip true, and every other
     * field stays null until set.
     */
    public static class FileInfo implements Serializable {
        private static final long serialVersionUID = -6849310949211800248L;
        /**
         * 压缩包名称
         */
        private String zipName;

        /**
         * 临时文件路径
         */
        private String temUrl;

        /**
         * 压缩包路径
         */
        private String zipUrl;

        /**
         * 文件名称
         */
        private String fileName;

        /**
         * 源文件名称
         */
        private String sourceFileName;

        /**
         * 文件后缀
         */
        private String format;

        /**
         * 文件大小
         */
        private Long size = 0L;

        /**
         * Excel行号
         */
        private Integer rowNum = 0;

        /**
         * 是否在压缩包中
         */
        private Boolean isExistInZip = Boolean.TRUE;

        /**
         * 子导入场景编码
         */
        private String subSceneNum;

        /**
         * 文件id
         */
        private String fileId;

        /**
         * 文件uid
         */
        private String fileUid;

        /**
         * 子任务id
         */
        private Object subTaskId;

        /**
         * 创建人
         */
        private Long createMen;

        /**
         * 创建时间
         */
        private Date createTime;

        /**
         * 创建人姓名
         */
        private String createName;

        /**
         * 备注
         */
        private String desc;

        public FileInfo() {

        }

        /**
         * Derives format from the file name once, through FileUtils.getFileSuffix. A later
         * setFileName does not recompute it, so format keeps the first derived value unless
         * setFormat is called.
         */
        public FileInfo(String zipName, String fileName) {
            this.zipName = zipName;
            this.fileName = fileName;
            this.format = getFormat(fileName);
        }

        /**
         * Private helper sharing its name with the public no-argument getFormat. The argument list
         * decides which one is called.
         */
        private String getFormat(String fileName) {
            return FileUtils.getFileSuffix(fileName);
        }

        public String getTemUrl() {
            return temUrl;
        }

        public void setTemUrl(String temUrl) {
            this.temUrl = temUrl;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public Long getSize() {
            return size;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public String getZipName() {
            return zipName;
        }

        public void setZipName(String zipName) {
            this.zipName = zipName;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getSourceFileName() {
            return sourceFileName;
        }

        public void setSourceFileName(String sourceFileName) {
            this.sourceFileName = sourceFileName;
        }

        public Integer getRowNum() {
            return rowNum;
        }

        public void setRowNum(Integer rowNum) {
            this.rowNum = rowNum;
        }

        /**
         * Defaults to true. FileImportExcelTempBean keeps the opposite flag, isNotInZip, which
         * defaults to false.
         */
        public Boolean getExistInZip() {
            return isExistInZip;
        }

        public void setExistInZip(Boolean existInZip) {
            isExistInZip = existInZip;
        }

        public String getSubSceneNum() {
            return subSceneNum;
        }

        public void setSubSceneNum(String subSceneNum) {
            this.subSceneNum = subSceneNum;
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

        public String getZipUrl() {
            return zipUrl;
        }

        public void setZipUrl(String zipUrl) {
            this.zipUrl = zipUrl;
        }

        /**
         * Typed as Object like dataPkId, so it holds whatever key type the caller stored.
         */
        public Object getSubTaskId() {
            return subTaskId;
        }

        public void setSubTaskId(Object subTaskId) {
            this.subTaskId = subTaskId;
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

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    /**
     * Defaults to false when never set.
     */
    public Boolean getSingleDelFile() {
        return singleDelFile;
    }

    public void setSingleDelFile(Boolean singleDelFile) {
        this.singleDelFile = singleDelFile;
    }

    /**
     * Has no initializer, so this returns null until set. Unboxing that null into a boolean throws
     * NullPointerException.
     */
    public Boolean getSupportSame() {
        return isSupportSame;
    }

    public void setSupportSame(Boolean supportSame) {
        this.isSupportSame = supportSame;
    }

    /**
     * Starts as FileImportTaskTypeEnum.IMPORT's type string. Any string can be set, since no check
     * against the enum is made here.
     */
    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getSubSceneId() {
        return subSceneId;
    }

    public void setSubSceneId(Long subSceneId) {
        this.subSceneId = subSceneId;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }
}
