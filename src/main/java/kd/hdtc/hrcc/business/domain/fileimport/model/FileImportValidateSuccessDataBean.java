/*
 * Records one file that passed validation, ready for import: scene id, archive name and location,
 * extracted and original names, duplicate count, field values, sub-scene, row number, file uid and
 * size. Most members are plain properties. getFileUid is the exception, creating and caching a uid
 * on first read when none is set, so an id exists even if no caller assigned one. rowNum and size
 * start at zero and the field list starts empty, so those getters return non-null values unless a
 * setter passes null.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件导入校验成功数据
 */
public class FileImportValidateSuccessDataBean implements Serializable {

    /**
     * Fixed serial identifier. Altering it makes stored serialized instances unreadable.
     */
    private static final long serialVersionUID = -3579882235563750786L;

    /** 启用场景id */
    private Long sceneId;

    /** 压缩包名称 */
    private String zipName;

    /** 压缩包地址 */
    private String zipUrl;

    /** 解压后文件名 */
    private String fileName;

    /** 原始文件名(含后缀) */
    private String sourceFileName;

    /** 文件中相同数据条数 */
    private int sameSize;

    /** 字段信息列表 */
    private List<FileImportFieldBo> fileImportFieldBoList = new ArrayList<>(10);

    /** 批量导入子场景 */
    private FileImportSubSceneBo fileImportSubSceneBo;

    /** 文件所在压缩包的行数 */
    private Integer rowNum = 0;

    /** 文件所在压缩包的文件uid */
    private String fileUid;

    /** 文件大小  */
    private Long size = 0L;

    /**
     * Gets scene id.
     *
     * @return the scene id
     */
    public Long getSceneId() {
        return sceneId;
    }

    /**
     * Sets scene id.
     *
     * @param sceneId the scene id
     */
    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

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
     * Gets file import field bo list.
     *
     * @return the file import field bo list
     */
    public List<FileImportFieldBo> getFileImportFieldBoList() {
        // Returns the live list, so adding to it changes this bean's field data directly.
        return fileImportFieldBoList;
    }

    /**
     * Sets file import field bo list.
     *
     * @param fileImportFieldBoList the file import field bo list
     */
    public void setFileImportFieldBoList(List<FileImportFieldBo> fileImportFieldBoList) {
        this.fileImportFieldBoList = fileImportFieldBoList;
    }

    /**
     * 功能描述：Gets getFileImportSubSceneBo.
     *
     * @return the FileImportSubSceneBo
     */
    public FileImportSubSceneBo getFileImportSubSceneBo() {
        return fileImportSubSceneBo;
    }

    /**
     * 功能描述：set
     *
     * @param fileImportSubSceneBo
     */
    public void setFileImportSubSceneBo(FileImportSubSceneBo fileImportSubSceneBo) {
        this.fileImportSubSceneBo = fileImportSubSceneBo;
    }

    /**
     * Gets same size.
     *
     * @return the same size
     */
    public int getSameSize() {
        // Primitive int, so it reads 0 until setSameSize is called.
        return sameSize;
    }

    /**
     * Sets same size.
     *
     * @param sameSize the same size
     */
    public void setSameSize(int sameSize) {
        this.sameSize = sameSize;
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
     * 功能描述：Gets getRowNum.
     *
     * @return the Integer
     */
    public Integer getRowNum() {
        // Defaults to 0 rather than null, but setRowNum(null) makes later unboxing throw
        // NullPointerException.
        return rowNum;
    }

    /**
     * 功能描述：set
     *
     * @param rowNum
     */
    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    /**
     * Gets file uid, generating one if it is empty.
     *
     * @return the file uid
     */
    public String getFileUid() {
        // A null or empty uid triggers generation. The generated value is written back to the
        // field, so later calls return the same uid. Calling setFileUid with an empty string makes
        // the next read generate a new one.
        if (StringUtils.isEmpty(fileUid)) {
            fileUid = AttachmentServiceHelper.generateUid();
        }
        return fileUid;
    }

    /**
     * Sets file uid.
     *
     * @param fileUid the file uid
     */
    public void setFileUid(String fileUid) {
        // A non-empty value set here is returned as is and suppresses generation.
        this.fileUid = fileUid;
    }

    /**
     * 功能描述：Gets getSize.
     *
     * @return the Long
     */
    public Long getSize() {
        // Starts at 0L, so an unset size reads as zero rather than null.
        return size;
    }

    /**
     * 功能描述：set
     *
     * @param size
     */
    public void setSize(Long size) {
        this.size = size;
    }
}
