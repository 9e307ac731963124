/*
 * Describes one uploaded archive to be unpacked: its stored location and name, the temporary
 * directory it is extracted to, the scene code it belongs to and the attachment key. The
 * three-argument constructor fills name, scene and key. Location and temporary directory are left
 * null for setters to fill later. Every accessor stores or returns the value unchanged.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 文件导入解压Bean
 */
public class FileImportUnZipBean {

    /** 压缩包服务器地址 */
    private String zipUrl;

    /** 压缩包名称 */
    private String zipFileName;

    /** 解压后的临时目录地址 */
    private String tmpFileUrl;

    /** 文件导入启用场景编码 */
    private String sceneNumber;

    /** 附件Id */
    private Object pkId;

    /**
     * Instantiates a new File import un zip bean.
     */
    public FileImportUnZipBean() {
    }

    /**
     * Instantiates a new File import un zip bean.
     *
     * @param zipFileName the zip file name
     * @param sceneNumber the scene number
     * @param pkId        the pk id
     */
    public FileImportUnZipBean(String zipFileName, String sceneNumber, Object pkId) {
        // zipUrl and tmpFileUrl are not set here and stay null until their setters run.
        this.zipFileName = zipFileName;
        this.sceneNumber = sceneNumber;
        this.pkId = pkId;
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
        // Stored as given, with no check of format or emptiness.
        this.zipUrl = zipUrl;
    }

    /**
     * Gets zip file name.
     *
     * @return the zip file name
     */
    public String getZipFileName() {
        return zipFileName;
    }

    /**
     * Sets zip file name.
     *
     * @param zipFileName the zip file name
     */
    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    /**
     * Gets tmp file url.
     *
     * @return the tmp file url
     */
    public String getTmpFileUrl() {
        return tmpFileUrl;
    }

    /**
     * Sets tmp file url.
     *
     * @param tmpFileUrl the tmp file url
     */
    public void setTmpFileUrl(String tmpFileUrl) {
        this.tmpFileUrl = tmpFileUrl;
    }

    /**
     * Gets scene number.
     *
     * @return the scene number
     */
    public String getSceneNumber() {
        return sceneNumber;
    }

    /**
     * Sets scene number.
     *
     * @param sceneNumber the scene number
     */
    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    /**
     * Gets pk id.
     *
     * @return the pk id
     */
    public Object getPkId() {
        // Typed Object, so the key is returned exactly as passed with no conversion to a numeric
        // or string form.
        return pkId;
    }

    /**
     * Sets pk id.
     *
     * @param pkId the pk id
     */
    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
