/*
 * Holds one Excel row read for a file import scene: the scene and sub-scene codes, the zip archive
 * and file names the row refers to, the row number, and the row's cell values kept in insertion
 * order. Two Boolean flags, zipFileNotSuffix and isNotInZip, further qualify how the named file
 * relates to the zip.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 *
 * 文件导入场景Excel对象
 *
 */
public class FileImportExcelTempBean implements Serializable {

    private static final long serialVersionUID = -7061057844235126030L;

    private String sceneNumber;

    private String sceneName;

    /**
     * 子导入场景编码
     */
    private String subSceneNum;

    /**
     * 压缩包名称
     */
    private String zipFileName;

    /**
     * 压缩包中-是否包含后缀名
     */
    private Boolean zipFileNotSuffix = Boolean.FALSE;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 存储excel行数据
     */
    private LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>(16);

    /**
     * 行号
     */
    private Integer rowNum;

    /**
     * 是否不在压缩包中
     */
    private Boolean isNotInZip = Boolean.FALSE;

    /**
     * dataMap starts as an empty map and both flags start false. rowNum, the names and the scene
     * fields stay null until set.
     */
    public FileImportExcelTempBean() {

    }

    /**
     * Sets only the sub-scene code and the zip and file names. sceneNumber, sceneName and rowNum
     * remain null, and the map and flags keep their defaults.
     */
    public FileImportExcelTempBean(String subSceneNum, String zipFileName, String fileName) {
        this.subSceneNum = subSceneNum;
        this.zipFileName = zipFileName;
        this.fileName = fileName;
    }

    public String getSubSceneNum() {
        return subSceneNum;
    }

    public void setSubSceneNum(String subSceneNum) {
        this.subSceneNum = subSceneNum;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the live map, so a caller's puts change this bean. LinkedHashMap keeps keys in the
     * order they were first put.
     */
    public LinkedHashMap<String, Object> getDataMap() {
        return dataMap;
    }

    /**
     * Replaces the map outright. Passing null makes getDataMap return null.
     */
    public void setDataMap(LinkedHashMap<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    /**
     * Defaults to false. The accessor pair drops the field's "is" prefix.
     */
    public Boolean getNotInZip() {
        return isNotInZip;
    }

    public void setNotInZip(Boolean notInZip) {
        this.isNotInZip = notInZip;
    }

    public Boolean getZipFileNotSuffix() {
        return zipFileNotSuffix;
    }

    public void setZipFileNotSuffix(Boolean zipFileNotSuffix) {
        this.zipFileNotSuffix = zipFileNotSuffix;
    }
}
