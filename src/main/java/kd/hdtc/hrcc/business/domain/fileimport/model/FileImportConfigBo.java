/*
 * Holds one import scene configuration as a serializable value: identifiers, prompt text, the
 * ordered key and display field sets, sub-scenes and handling flags. Beyond plain accessors it
 * does two conversions. dealPromptInfo rewrites the stored prompt so its "###" markers become line
 * breaks. getDefFileComma fills the default separator on first read from FileImportCommonService
 * and keeps it in the field.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

import kd.hdtc.hrcc.business.common.service.FileImportCommonService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 *
 * 导入场景配置Bo
 *
 */
public class FileImportConfigBo implements Serializable {

    /**
     * Marker in stored prompt text that dealPromptInfo turns into a newline.
     */
    private static final String PROMPT_COMMA = "###";
    private static final long serialVersionUID = 648871895933859229L;
    private Long configId;
    private String configNumber;
    private String configName;
    private String prompt;
    private String mainEntityNumber;
    private Long sceneId;
    private String sceneNumber;
    /**
     * Both field sets are LinkedHashSet, so iteration follows insertion order. FileImportFieldBo
     * does not override equals or hashCode, so membership is by object identity, and two objects
     * with the same field numbers are both kept.
     */
    private LinkedHashSet<FileImportFieldBo> keyFieldSet;
    private LinkedHashSet<FileImportFieldBo> showFieldSet;
    private List<FileImportSubSceneBo> fileImportSubSceneList;

    private String importSource;

    /**
     * Defaults to true when never set, and isImageFileService below defaults to false. Neither
     * getter returns null unless a caller sets null.
     */
    private Boolean isOpFile = true;

    private String handleClass;

    /**
     * 是否为影像服务管理表单
     */
    private Boolean isImageFileService = Boolean.FALSE;

    /**
     * 配置默认分隔符
     */
    private String defFileComma;

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public LinkedHashSet<FileImportFieldBo> getKeyFieldSet() {
        return keyFieldSet;
    }

    public void setKeyFieldSet(LinkedHashSet<FileImportFieldBo> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }

    public LinkedHashSet<FileImportFieldBo> getShowFieldSet() {
        return showFieldSet;
    }

    public void setShowFieldSet(LinkedHashSet<FileImportFieldBo> showFieldSet) {
        this.showFieldSet = showFieldSet;
    }

    public List<FileImportSubSceneBo> getFileImportSubSceneList() {
        return this.fileImportSubSceneList;
    }

    public void setFileImportSubSceneList(List<FileImportSubSceneBo> fileImportSubSceneList) {
        this.fileImportSubSceneList = fileImportSubSceneList;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    /**
     * Static, and changes the passed object in place rather than returning a copy. A prompt that
     * StringUtils.isNotEmpty rejects is left as is. Example: "Line one###Line two" becomes "Line
     * one\nLine two". The marker holds no regex metacharacters, so replaceAll matches it
     * literally. A null object throws NullPointerException at getPrompt.
     */
    public static void dealPromptInfo(FileImportConfigBo fileImportConfigBo) {
        String prompt = fileImportConfigBo.getPrompt();
        if (StringUtils.isNotEmpty(prompt)) {
            fileImportConfigBo.setPrompt(prompt.replaceAll(PROMPT_COMMA, "\n"));
        }
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }

    public Boolean getOpFile() {
        return isOpFile;
    }

    public void setOpFile(Boolean opFile) {
        this.isOpFile = opFile;
    }

    public String getHandleClass() {
        return handleClass;
    }

    public void setHandleClass(String handleClass) {
        this.handleClass = handleClass;
    }

    public Boolean getImageFileService() {
        return isImageFileService;
    }

    public void setImageFileService(Boolean imageFileService) {
        isImageFileService = imageFileService;
    }

    /**
     * Lazy default: when StringUtils.isEmpty reports the field empty, the value from
     * FileImportCommonService replaces it and is cached, so the service is asked once per
     * instance. Setting an empty string therefore brings the service value back on the next read.
     */
    public String getDefFileComma() {
        if (StringUtils.isEmpty(defFileComma)) {
            defFileComma = FileImportCommonService.getInstance().getFileImportFileComma();
        }
        return defFileComma;
    }

    public void setDefFileComma(String defFileComma) {
        this.defFileComma = defFileComma;
    }
}
