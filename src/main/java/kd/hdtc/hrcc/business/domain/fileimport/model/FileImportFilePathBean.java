/*
 * Groups two lists of file paths for one record key, the file paths and the real file paths, and
 * both grow only by appending.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 文件导入 - 文件路径bean
 *
 */
public class FileImportFilePathBean {
    /**
     * 数据标识
     */
    private Object dataPkId;

    /**
     * 文件路径
     */
    private List<String> filePathList;

    /**
     * 真实文件路径
     */
    private List<String> realFilePathList;

    /**
     * The list is created in the constructor, so this never meets null. ArrayList.add always
     * returns true.
     */
    public boolean addFilePath(String filePath) {
        return filePathList.add(filePath);
    }

    public boolean addRealFilePath(String realFilePath) {
        return realFilePathList.add(realFilePath);
    }

    /**
     * Both lists start empty, and nothing here keeps their lengths equal.
     */
    public FileImportFilePathBean(Object dataPkId) {
        this.filePathList = new ArrayList<>();
        this.realFilePathList = new ArrayList<>();
        this.dataPkId = dataPkId;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    /**
     * Returns the live list, so changes made through it affect this bean.
     */
    public List<String> getFilePathList() {
        return filePathList;
    }

    public List<String> getRealFilePathList() {
        return realFilePathList;
    }
}
