/*
 * Describes one sub-scene of a file-import configuration: its identity, a special identifier,
 * parsed field info, allowed file suffixes, single-file and same-file switches, an entity tree and
 * an optional plugin name. Most members are plain state. getFormatSet turns the comma-separated
 * suffix text into a lowercase set for matching, and buildSubMapBySpecialIde indexes a list of
 * sub-scenes by their special identifier.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 子场景bo
 */
public class FileImportSubSceneBo implements Serializable {
    private static final long serialVersionUID = 6322285066587208710L;
    /**
     * 子场景id
     */
    private Long subSceneId;

    /**
     * 子场景编号
     */
    private String subSceneNumber;

    /**
     * 子场景名称
     */
    private String subSceneName;

    /**
     * 子场景特殊标识
     */
    private String specialIde;

    /**
     * 子场景字段解析信息
     */
    private FileImportFieldBo fieldInfo;

    /**
     * 子场景类型
     */
    private String fieldType;

    /**
     * 子场景数量
     */
    private int num;

    private int size;

    /**
     *  文件后缀集合
     */
    private String format;

    /**
     * 是否为单文件导入
     */
    private boolean isSingleUpdate;

    /**
     * 是否启用相同文件处理
     */
    private boolean isSupportSame;

    /**
     * 子场景对应的实体树
     */
    private FileImportConfigEntityRelTreeBo relTreeBo;

    /**
     * 子场景自定义单文件导入插件
     */
    private String singlePlugin;

    public FileImportSubSceneBo() {
        // do nothing!
    }

    public Long getSubSceneId() {
        return subSceneId;
    }

    public void setSubSceneId(Long subSceneId) {
        this.subSceneId = subSceneId;
    }

    public String getSubSceneNumber() {
        return subSceneNumber;
    }

    public void setSubSceneNumber(String subSceneNumber) {
        this.subSceneNumber = subSceneNumber;
    }

    public String getSubSceneName() {
        return subSceneName;
    }

    public void setSubSceneName(String subSceneName) {
        this.subSceneName = subSceneName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public FileImportFieldBo getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(FileImportFieldBo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public String getSpecialIde() {
        return specialIde;
    }

    public void setSpecialIde(String specialIde) {
        this.specialIde = specialIde;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Returns a new set on each call, so changing the set never alters format.
     */
    public Set<String> getFormatSet() {
        // A null or empty format yields an empty set, meaning no suffix entries at all.
        if(StringUtils.isEmpty(format)) {
            return new HashSet<>(16);
        }
        // Splits on commas, drops empty entries and lowercases the rest; for example, "XLSX,,pdf"
        // gives {"xlsx", "pdf"}. Whitespace is not trimmed, so "xlsx, pdf" keeps " pdf" with its
        // leading space, and entries that differ only in case collapse into one.
        return Arrays.stream(format.split(",")).filter(HRStringUtils::isNotEmpty).map(String::toLowerCase).collect(Collectors.toSet());
    }

    public boolean isSingleUpdate() {
        return isSingleUpdate;
    }

    /**
     * The field carries the "is" prefix, so the bean property exposed through these accessors is
     * singleUpdate.
     */
    public void setSingleUpdate(boolean singleUpdate) {
        isSingleUpdate = singleUpdate;
    }

    public boolean isSupportSame() {
        return isSupportSame;
    }

    public void setSupportSame(boolean supportSame) {
        isSupportSame = supportSame;
    }

    public FileImportConfigEntityRelTreeBo getRelTreeBo() {
        return relTreeBo;
    }

    public void setRelTreeBo(FileImportConfigEntityRelTreeBo relTreeBo) {
        this.relTreeBo = relTreeBo;
    }

    /**
     * A null or empty list yields an empty mutable map.
     */
    public static Map<String,FileImportSubSceneBo> buildSubMapBySpecialIde(List<FileImportSubSceneBo> fileImportSubSceneList){
        if(CollectionUtils.isEmpty(fileImportSubSceneList)) {
            return new HashMap<>(16);
        }
        // When two sub-scenes share a special identifier, the later one in the list wins, because
        // the merge function keeps v2; a null element in the list makes getSpecialIde throw
        // NullPointerException.
        return fileImportSubSceneList.stream().collect(Collectors.toMap(FileImportSubSceneBo::getSpecialIde,bo -> bo,(v1,v2) -> v2));
    }

    public String getSinglePlugin() {
        return singlePlugin;
    }

    public void setSinglePlugin(String singlePlugin) {
        this.singlePlugin = singlePlugin;
    }
}
