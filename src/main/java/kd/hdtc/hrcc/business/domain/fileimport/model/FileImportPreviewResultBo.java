/*
 * Collects the outcome of pre-import validation for a batch of files, which may sit inside nested
 * zip archives, keyed by a composite of zip path and file name. Per-file results live in
 * validateResultMap and are created on first lookup. Sub-scene mappings live in
 * fileNameAndSceneMap, and the overall status and message sit on this object. After validation
 * fills the per-file results, analysisSuccessDataBeanList and analysisFailDataBeanList walk
 * fileNameList in order and split the files into success and failure beans by each file's own
 * status. buildKey and getFieldInfoByFullName use the same five-at-sign separator, so any key
 * built by one can be parsed back by the other.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * @desc 导入前置校验结果存储bo
 */
public class FileImportPreviewResultBo implements Serializable {
    private static final long serialVersionUID = 90041002549501063L;
    /**
     * 文件名列表
     */
    private List<FileImportFileFieldInfoBo.FileInfo> fileNameList;

    /**
     * 文件导入配置模型类
     */
    private FileImportConfigBo fileImportConfigBo;

    public FileImportPreviewResultBo() {
        // do nothing!
    }

    /**
     * Only the file list and configuration are set here; the maps, lists and SUCCESS status keep
     * their field defaults, because Java runs field initialisers before any constructor body,
     * whatever their position in the class.
     */
    public FileImportPreviewResultBo(List<FileImportFileFieldInfoBo.FileInfo> fileNameList,FileImportConfigBo configBo){
        this.fileNameList = fileNameList;
        this.fileImportConfigBo = configBo;
    }

    /**
     * Every field except importSource is overwritten after the field initialisers run. A null
     * argument therefore leaves that map, list or status null instead of the empty default, and
     * later lookups such as getValidateResultByKey would then throw NullPointerException.
     */
    public FileImportPreviewResultBo(List<FileImportFileFieldInfoBo.FileInfo> fileNameList,FileImportConfigBo configBo,Map<String, FileImportSubSceneBo> fileNameAndSceneMap,Map<String, FileImportSingleFilePreviewResultBo> validateResultMap,String previewStatus,String errorMsg,List<FileImportValidateSuccessDataBean> successDataList,List<FileImportValidateFailDataBean> failDataList){
        this.fileNameList = fileNameList;
        this.fileImportConfigBo = configBo;
        this.fileNameAndSceneMap = fileNameAndSceneMap;
        this.validateResultMap = validateResultMap;
        this.previewStatus = previewStatus;
        this.errorMsg = errorMsg;
        this.successDataList = successDataList;
        this.failDataList = failDataList;
    }

    /**
     * 文件名和子场景映射 key-文件名称，value-子场景模型类
     */
    private Map<String,FileImportSubSceneBo> fileNameAndSceneMap = new HashMap<>(16);

    /**
     * 校验结果map key-文件名称 value-文件模型校验结果
     */
    private Map<String,FileImportSingleFilePreviewResultBo> validateResultMap = new HashMap<>(16);

    /**
     * 预览状态
     */
    private String previewStatus = FileImportPreviewStatusEnum.SUCCESS.getStatus();

    /**
     * Set together with a FAIL status by buildFailResult, or directly through its setter; it stays
     * null while the batch preview succeeds.
     */
    private String errorMsg;

    /**
     * 校验成功数据
     */
    private List<FileImportValidateSuccessDataBean> successDataList = new ArrayList<>(10);

    /**
     * 校验失败数据
     */
    private List<FileImportValidateFailDataBean> failDataList = new ArrayList<>(10);

    /**
     * 导入来源
     */
    private String importSource;

    /**
     * 校验失败，封装校验失败原因
     * @param errorMsg 错误消息
     */
    public void buildFailResult(String errorMsg){
        // Marks the whole batch as failed; a later call replaces the message rather than adding to
        // it, unlike the per-file buildFailMsg, which accumulates messages.
        this.previewStatus = FileImportPreviewStatusEnum.FAIL.getStatus();
        this.errorMsg = errorMsg;
    }

    public List<FileImportFileFieldInfoBo.FileInfo> getFileNameList() {
        return fileNameList;
    }

    public void setFileNameList(List<FileImportFileFieldInfoBo.FileInfo> fileNameList) {
        this.fileNameList = fileNameList;
    }

    public FileImportConfigBo getFileImportConfigBo() {
        return fileImportConfigBo;
    }

    public void setFileImportConfigBo(FileImportConfigBo fileImportConfigBo) {
        this.fileImportConfigBo = fileImportConfigBo;
    }

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<FileImportValidateSuccessDataBean> getSuccessDataList() {
        return successDataList;
    }

    public void setSuccessDataList(List<FileImportValidateSuccessDataBean> successDataList) {
        this.successDataList = successDataList;
    }

    public List<FileImportValidateFailDataBean> getFailDataList() {
        return failDataList;
    }

    public void setFailDataList(List<FileImportValidateFailDataBean> failDataList) {
        this.failDataList = failDataList;
    }

    public Map<String, FileImportSingleFilePreviewResultBo> getValidateResultMap() {
        return validateResultMap;
    }

    public void setValidateResultMap(Map<String, FileImportSingleFilePreviewResultBo> validateResultMap) {
        this.validateResultMap = validateResultMap;
    }

    public Map<String, FileImportSubSceneBo> getFileNameAndSceneMap() {
        return fileNameAndSceneMap;
    }

    public void setFileNameAndSceneMap(Map<String, FileImportSubSceneBo> fileNameAndSceneMap) {
        this.fileNameAndSceneMap = fileNameAndSceneMap;
    }

    /**
     * 根据导入文件位置信息及导入文件名称获取对应的辅助校验结果
     * @param zipName  多级zip名称
     * @param fileName 文件名称
     * @return 校验辅助结果
     */
    public FileImportSingleFilePreviewResultBo getValidateResultByKey(String zipName, String fileName){
        // The lookup also registers the entry: getOrDefault builds a fresh per-file result on
        // every call, and put stores whichever object was found, so later calls for the same file
        // return that same instance and updates to it are visible through the map. A file with no
        // recorded result therefore counts as SUCCESS, which is the new object's default status.
        String buildKey = buildKey(zipName, fileName);
        FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = validateResultMap.getOrDefault(buildKey,new FileImportSingleFilePreviewResultBo(zipName,fileName));
        validateResultMap.put(buildKey,fileImportSingleFilePreviewResultBo);
        return fileImportSingleFilePreviewResultBo;
    }

    /**
     * 根据文件全名信息获取对应的辅助校验结果
     * @param fullName 文件全名，多级zip名称@@@@@文件名称
     * @return 校验辅助结果
     */
    public FileImportSingleFilePreviewResultBo getValidateResultByFullName(String fullName){
        FileImportFileFieldInfoBo.FileInfo fieldInfo = getFieldInfoByFullName(fullName);
        // Follows the same get-or-create rule as getValidateResultByKey, but the key is used
        // exactly as given, so it must match buildKey output; the zip and file names for a new
        // entry are obtained by splitting fullName.
        FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = validateResultMap.getOrDefault(fullName,new FileImportSingleFilePreviewResultBo(fieldInfo.getZipName(),fieldInfo.getFileName()));
        validateResultMap.put(fullName,fileImportSingleFilePreviewResultBo);
        return fileImportSingleFilePreviewResultBo;
    }

    /**
     * 根据文件位置信息生成snowKey
     * @param zipName 多级zip名称
     * @param fileName 文件名称
     * @return  文件snowKey，多级zip名称@@@@@文件名称
     */
    public String buildKey(String zipName,String fileName){
        // For example, zipName "a.zip" and fileName "b.xlsx" give "a.zip@@@@@b.xlsx". A null
        // fileName is appended as the text "null", while a null zipName makes the StringBuilder
        // constructor throw NullPointerException.
        return new StringBuilder(zipName).append("@@@@@").append(fileName).toString();
    }

    /**
     * 根据文件snowKey解析生成文件位置bo
     * @param fullName 文件全名
     * @return 文件位置bo
     */
    public FileImportFileFieldInfoBo.FileInfo getFieldInfoByFullName(String fullName){
        FileImportFileFieldInfoBo.FileInfo fieldInfo = new FileImportFileFieldInfoBo.FileInfo();
        // String.split drops trailing empty parts, so fullName must contain the separator followed
        // by a non-empty file name. Input such as "a.zip@@@@@", or a name with no separator,
        // yields a one-element array, and reading index 1 throws ArrayIndexOutOfBoundsException.
        // If the file name itself contains the separator, only its first segment is kept.
        String[] nameArr = fullName.split("@@@@@");
        fieldInfo.setZipName(nameArr[0]);
        fieldInfo.setFileName(nameArr[1]);
        return fieldInfo;
    }

    /**
     * 封装前置导入校验成功数据
     * @param fileImportPreviewResultBo 前置校验结果
     * @param fileImportConfigBo 文件导入服务配置bo
     */
    public void analysisSuccessDataBeanList(FileImportPreviewResultBo fileImportPreviewResultBo, FileImportConfigBo fileImportConfigBo){
        // Replaces the success list on the object passed in, which need not be this one, and
        // discards whatever list it held before.
        fileImportPreviewResultBo.setSuccessDataList(getSuccessDataBean(fileImportPreviewResultBo,fileImportConfigBo));
    }

    /**
     * 根据前置校验结果生成前置校验成功数据
     * @param fileImportPreviewResultBo 前置校验结果
     * @param fileImportConfigBo 文件导入服务配置bo
     * @return 前置校验成功数据
     */
    public List<FileImportValidateSuccessDataBean> getSuccessDataBean(FileImportPreviewResultBo fileImportPreviewResultBo,FileImportConfigBo fileImportConfigBo){
        List<FileImportValidateSuccessDataBean> successDataList = new ArrayList<>(10);
        List<FileImportFileFieldInfoBo.FileInfo> fileNameList = fileImportPreviewResultBo.getFileNameList();
        // A null or empty file list yields an empty success list without touching
        // validateResultMap.
        if(CollectionUtils.isEmpty(fileNameList)){
            return successDataList;
        }
        for(FileImportFileFieldInfoBo.FileInfo fileInfo : fileNameList){
            // Because the lookup creates missing entries, this loop leaves a per-file result in
            // the map for every listed file, and files that were never validated are treated as
            // successes.
            FileImportSingleFilePreviewResultBo validateResult = fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            if(FileImportPreviewStatusEnum.SUCCESS.getStatus().equals(validateResult.getPreviewStatus())){
                FileImportValidateSuccessDataBean successDataBean = new FileImportValidateSuccessDataBean();
                successDataBean.setZipName(fileInfo.getZipName());
                successDataBean.setFileName(fileInfo.getFileName());
                successDataBean.setSourceFileName(fileInfo.getSourceFileName());
                // fileImportConfigBo is dereferenced only when at least one file succeeded, so a
                // null config with only failing files does not throw here.
                successDataBean.setSceneId(fileImportConfigBo.getConfigId());
                successDataBean.setFileImportFieldBoList(validateResult.getFileImportFieldBoList());
                // The sub-scene is read with the same composite key; if no mapping was recorded,
                // the bean gets null.
                successDataBean.setFileImportSubSceneBo(fileImportPreviewResultBo.getFileNameAndSceneMap().get(buildKey(fileInfo.getZipName(),fileInfo.getFileName())));
                successDataBean.setSameSize(validateResult.getSameSize());
                successDataBean.setRowNum(fileInfo.getRowNum());
                successDataBean.setFileUid(fileInfo.getFileUid());
                successDataBean.setSize(fileInfo.getSize());
                successDataList.add(successDataBean);
            }
        }
        return successDataList;
    }

    /**
     * 根据前置校验结果生成校验失败数据
     * @param fileImportPreviewResultBo 前置校验结果
     */
    public void analysisFailDataBeanList(FileImportPreviewResultBo fileImportPreviewResultBo){
        fileImportPreviewResultBo.setFailDataList(this.getFileImportValidateFailDataList(fileImportPreviewResultBo));
    }

    /**
     * 根据前置校验结果生成校验失败数据
     * @param fileImportPreviewResultBo 前置校验结果
     * @return 校验失败的文件数据
     */
    public List<FileImportValidateFailDataBean> getFileImportValidateFailDataList(FileImportPreviewResultBo fileImportPreviewResultBo){
        List<FileImportValidateFailDataBean> failDataList = new ArrayList<>(10);
        // Only a null result object is guarded here, unlike the emptiness check on the success
        // path; a null fileNameList makes the loop below throw NullPointerException.
        if(fileImportPreviewResultBo == null) {
            return failDataList;
        }
        List<FileImportFileFieldInfoBo.FileInfo> fileNameList = fileImportPreviewResultBo.getFileNameList();
        for(FileImportFileFieldInfoBo.FileInfo fileInfo : fileNameList){
            FileImportSingleFilePreviewResultBo validateResult = fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            // The status comparison is exact, so a status other than SUCCESS or FAIL puts the file
            // in neither list.
            if(FileImportPreviewStatusEnum.FAIL.getStatus().equals(validateResult.getPreviewStatus())){
                FileImportValidateFailDataBean failDataBean = new FileImportValidateFailDataBean();
                failDataBean.setZipName(fileInfo.getZipName());
                failDataBean.setFileName(fileInfo.getFileName());
                failDataBean.setSourceFileName(fileInfo.getSourceFileName());
                List<String> errorMsgList = validateResult.getErrorMsgList();
                StringBuilder errMsgSb = new StringBuilder();
                // Each message is followed by CRLF, so ["x","y"] becomes "x\r\ny\r\n" and an empty
                // list gives an empty string.
                for(String errMsg : errorMsgList) {
                    errMsgSb.append(errMsg).append("\r\n");
                }
                failDataBean.setFailMsg(errMsgSb.toString());
                failDataBean.setRowNum(fileInfo.getRowNum());
                failDataBean.setFileUid(fileInfo.getFileUid());
                failDataList.add(failDataBean);
            }
        }
        return failDataList;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }
}
