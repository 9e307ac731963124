/*
 * Extracts uploaded zip archives into a local directory tree (base path, then scene, then zip
 * name, then record pkId), pushes extracted files to the platform temp file cache, and parses an
 * import Excel template into row beans matched to those files. The usual flow is: fileImportUnZip
 * clears and re-extracts each zip, getFileImportExcelTempInfoMap turns the first sheet into
 * FileImportExcelTempBean rows, and buildAllChildFileInfoList pairs each row with a file from its
 * zip directory and gives it a composite key. Every directory is derived through getUnzipFilePath,
 * whose isInDir checks keep scene and zip names from leaving the base directory. The only shared
 * state is the logger, and uploadTempFile is the only synchronized method.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.exception.ErrorCode;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportUnZipBean;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 文件导入工具类
 */
public class FileImportUtils {

    private static final Log LOG = LogFactory.getLog(FileImportUtils.class);

    /**
     * Fixed subdirectory under FileUtils.generateLocalPath() that holds every scene directory
     * built by getUnzipFilePath.
     */
    private static final String FILE_PATH = "fileimport";

    /**
     * 将压缩包下载并解压到本地指定目录
     *
     * @param zipFileUrl  压缩包url地址
     * @param scene       对应的场景目录
     * @param fileZipName zip包文件名
     * @param pkId        数据pkId
     * @return zip包文件名与解压后文件列表的映射
     */
    public static Map<String, List<File>> unzipFileToLocal(String zipFileUrl, String scene, String fileZipName, Object pkId) {
        // If the temp-file download fails, the error is only logged and localTempFilePath stays
        // null, so the plain download at the empty check below is used as the fallback.
        String localTempFilePath = null;
        try {
            localTempFilePath = FileUtils.downloadTempFile(zipFileUrl);
        } catch (Exception exception) {
            FileImportUtils.LOG.error("downloadTempFile,is,Exception.", exception);
        }
        FileOutputStream out = null;
        Map<String, List<File>> dirChildFileListMap = new HashMap<>(10);
        // The target is the scene/zip directory plus a pkId level, so extracts for different
        // records of the same zip never overlap; a null pkId is concatenated as the text null.
        String unzipFilePath = getUnzipFilePath(fileZipName, scene) + File.separator + pkId;
        String zipFilePath = unzipFilePath + File.separator + fileZipName;
        // zipFilePath must normalize to a location strictly inside unzipFilePath; names such as
        // ".." or "." or ones with separators that climb out are rejected before anything touches
        // the disk.
        if (!isInDir(zipFilePath, unzipFilePath) || toNormalizedPath(zipFilePath).equals(toNormalizedPath(unzipFilePath))) {
            throw new HDTCBizException("unzipFileToLocal fileZipName is invalid.");
        }
        try {
            if (StringUtils.isEmpty(localTempFilePath)) {
                // The fallback takes the suffix from the last dot of fileZipName; a name with no
                // dot makes substring(-1) throw, which the catch below turns into
                // HDTCBizException.
                localTempFilePath = FileUtils.downloadFile(zipFileUrl, fileZipName.substring(fileZipName.lastIndexOf(".")));
            }
            // 1.检查并创建解压目录
            FileUtils.checkAndCreateDir(unzipFilePath);
            out = new FileOutputStream(unzipFilePath + File.separator + fileZipName);
            // 2.解压缩文件内容到目录
            FileUtils.unzip(localTempFilePath, unzipFilePath);
            LOG.info("unzipFileToLocal,localTempFilePath={},unzipFilePath={}", localTempFilePath, unzipFilePath);
            File dirFile = new File(unzipFilePath);
            if (dirFile.exists()) {
                // listFiles returns only top-level entries; subdirectories produced by the archive
                // appear as single File entries and are not walked.
                File[] files = dirFile.listFiles();
                if (files != null) {
                    LOG.info("unzipFileToLocal,files.length={}", files.length);
                    dirChildFileListMap.putIfAbsent(fileZipName, new ArrayList<>(10));
                    List<File> unzipChildList = dirChildFileListMap.get(fileZipName);
                    // All files are collected under the single key fileZipName, excluding any
                    // entry whose name equals fileZipName exactly, so the map has at most one
                    // entry.
                    unzipChildList.addAll(Arrays.stream(files).filter(childFile -> !StringUtils.equals(fileZipName, childFile.getName())).collect(Collectors.toList()));
                }
            }
        } catch (Exception e) {
            // Any failure, including the invalid-suffix case, is rethrown as HDTCBizException
            // carrying only the message; the finally block still runs cleanup.
            FileImportUtils.LOG.error("unzipFile is exception.dataPkId={},zipFileUrl={},ioException={}", scene, zipFileUrl, e);
            throw new HDTCBizException("unzipFileToLocal is exception.errMsg=" + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioException) {
                    FileImportUtils.LOG.error("unzipFile close outInput is exception.dataPkId={},zipFileUrl={},ioException={}", scene, zipFileUrl, ioException);
                }
            }
            // Cleanup runs on success and failure alike: the file at zipFilePath and the
            // downloaded temp file are removed, while the extracted files are kept for later
            // lookups.
            File file = new File(zipFilePath);
            if (file.exists() && file.isFile()) {
                FileUtils.deleteLocalFile(file);
            }
            if (StringUtils.isNotEmpty(localTempFilePath)) {
                File localTempFile = new File(localTempFilePath);
                if (localTempFile.exists() && localTempFile.isFile()) {
                    FileUtils.deleteLocalFile(localTempFile);
                }
            }
        }
        return dirChildFileListMap;
    }

    /**
     * 删除本地解压缩目录中指定名称的文件
     */
    public static void deleteLocalTempFile(String scene, String zipFileName, Set<String> childFileNameSet, Object pkId) {
        // The directory is created when missing, so the existence check afterwards only fails if
        // creation did not succeed.
        String sceneChildDir = getUnzipFilePath(zipFileName, scene) + File.separator + pkId;
        FileUtils.checkAndCreateDir(sceneChildDir);
        File dirFile = new File(sceneChildDir);
        if (dirFile.exists()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return;
            }
            for (File childFile : childFileArr) {
                // Matching is on the exact file name, case included; names in the set that have no
                // file are ignored.
                if (childFileNameSet.contains(childFile.getName())) {
                    FileUtils.deleteLocalFile(childFile);
                }
            }
        }
    }

    /**
     * 删除本地临时文件目录场景级
     */
    public static void deleteLocalDirFile(String scene, String zipFileName, Object pkId) {
        // With a null pkId the whole zip-level directory, holding every record's extract, is
        // deleted; with a pkId only that record's subdirectory goes. An empty zipFileName widens
        // this to the scene directory.
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        if (pkId != null) {
            sceneChildDir = sceneChildDir + File.separator + pkId;
        }
        File dirFile = new File(sceneChildDir);
        if (dirFile.exists() && (dirFile.isDirectory() || dirFile.isFile())) {
            LOG.info("deleteLocalDirFile,sceneChildDir={}", sceneChildDir);
            FileUtils.deleteLocalFile(dirFile);
        }
    }


    /**
     * 获取解压目录内的所有文件名
     *
     * @param scene       对应的场景目录
     * @param zipFileName 压缩包文件名
     * @return 文件名列表
     */
    public static List<String> getChildFileNameList(String scene, String zipFileName, Object pkId) {
        // Returns the plain names of every top-level entry, directories included; the directory is
        // created first, so a fresh call yields an empty list rather than null.
        String sceneChildDir = getUnzipFilePath(zipFileName, scene) + File.separator + pkId;
        FileUtils.checkAndCreateDir(sceneChildDir);
        File dirFile = new File(sceneChildDir);
        List<String> childFileNameList = new ArrayList<>(10);
        if (dirFile.exists()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return childFileNameList;
            }
            childFileNameList.addAll(Arrays.stream(childFileArr).map(File::getName).collect(Collectors.toList()));
        }
        return childFileNameList;
    }

    /**
     * 获取zip解压缩目录中的所有文件
     *
     * @param scene       配置编码
     * @param zipFileName zip文件名称
     * @param pkId        数据pkId
     * @return 返回zip解压后目录文件信息
     */
    public static List<FileImportFileFieldInfoBo.FileInfo> getChildFileInfoList(String scene, String zipFileName, Object pkId) {
        // Unlike getChildFileNameList, the pkId level is added only when pkId is non-null, and an
        // empty zipFileName lists the scene directory itself.
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        if (pkId != null) {
            sceneChildDir = sceneChildDir + File.separator + pkId;
        }
        FileUtils.checkAndCreateDir(sceneChildDir);
        File dirFile = new File(sceneChildDir);
        List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = new ArrayList<>(10);
        if (dirFile.exists()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return fileInfoList;
            }
            for (File file : childFileArr) {
                // Each entry is built from the zip name passed in and the raw on-disk file name,
                // with the byte length as size; no extension normalization happens here.
                FileImportFileFieldInfoBo.FileInfo fileInfo = new FileImportFileFieldInfoBo.FileInfo(zipFileName, file.getName());
                fileInfo.setSize(file.length());
                fileInfoList.add(fileInfo);
            }
        }
        return fileInfoList;
    }

    /**
     * 获取文件对应的临时文件信息，临时文件不可用时重新解压并上传
     *
     * @param fileImportUnZipBean 解压信息
     * @param fileName            文件名
     * @return 临时文件信息
     */
    public static FileImportFileFieldInfoBo.FileInfo getTempFileFieldInfo(FileImportUnZipBean fileImportUnZipBean, String fileName) {
        String tmpFileUrl = fileImportUnZipBean.getTmpFileUrl();
        String zipFileName = fileImportUnZipBean.getZipFileName();
        String zipUrl = fileImportUnZipBean.getZipUrl();
        String scene = fileImportUnZipBean.getSceneNumber();
        // The bean's previously issued temp URL is tested first; a readable cached stream means
        // the local extract can be reused, otherwise the archive is downloaded and extracted
        // again. The stream is opened only for this test and closed at once.
        TempFileCacheDownloadable.Content cacheContentFromTempUrl = FileUtils.getCacheContentFromTempUrl(tmpFileUrl);
        InputStream cacheInputStream = cacheContentFromTempUrl != null ? cacheContentFromTempUrl.getInputStream() : null;
        safeClose(cacheInputStream);
        if (cacheInputStream != null) {
            LOG.info("FileImportUtils.getTempFileFieldInfo,fileName={}", fileName);
            return getUploadRemoteFileFieldInfo(fileImportUnZipBean, fileName);
        } else {
            // This branch re-extracts the archive for the record and uploads every extracted file
            // to the temp cache in one pass, then returns the upload of the requested file, or
            // null when the archive does not hold it.
            Map<String, List<File>> zipFileListMap = unzipFileToLocal(zipUrl, scene, zipFileName, fileImportUnZipBean.getPkId());
            List<File> fileList = new ArrayList<>(10);
            for (Map.Entry<String, List<File>> zipFileEntry : zipFileListMap.entrySet()) {
                fileList.addAll(zipFileEntry.getValue());
            }
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = uploadTempFile(fileList);
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                if (StringUtils.equals(getFileNameByIgnoreExtension(fileInfo.getFileName()), getFileNameByIgnoreExtension(fileName))) {
                    return fileInfo;
                }
            }
            return null;
        }
    }

    private static FileImportFileFieldInfoBo.FileInfo getUploadRemoteFileFieldInfo(FileImportUnZipBean fileImportUnZipBean, String fileName) {
        String zipUrl = fileImportUnZipBean.getZipUrl();
        String sceneNumber = fileImportUnZipBean.getSceneNumber();
        String zipFileName = fileImportUnZipBean.getZipFileName();
        // Builds the same scene/zip/pkId directory as the other helpers, creating it if absent so
        // the listing below never sees a missing directory.
        String childFileDir = getUnzipFilePath(zipFileName, sceneNumber);
        if (fileImportUnZipBean.getPkId() != null) {
            childFileDir = childFileDir + File.separator + fileImportUnZipBean.getPkId();
        }
        FileUtils.checkAndCreateDir(childFileDir);
        LOG.info("getUploadRemoteFileFieldInfo_start,zipUrl={},zipFileName={},scene={},fileName={},childFileDir={}", zipUrl, zipFileName, sceneNumber, fileName, childFileDir);
        File dirFile = new File(childFileDir);
        if (dirFile.exists()) {
            File[] fileArr = dirFile.listFiles();
            List<String> dirFileNameList = new ArrayList<>(10);
            // An empty directory means the local extract is gone (for example after
            // deleteLocalDirFile), so the archive is extracted again, all files are uploaded and
            // the upload result is searched by name.
            if (ObjectUtils.isEmpty(fileArr)) {
                LOG.info("getUploadRemoteFileFieldInfo_fileArr_is_null");
                Map<String, List<File>> fileListMap = unzipFileToLocal(zipUrl, sceneNumber, zipFileName, fileImportUnZipBean.getPkId());
                List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = uploadTempFile(fileListMap.get(zipFileName));
                for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                    // Both sides are normalized with getFileNameByIgnoreExtension, so "Scan.PDF"
                    // in the row matches "Scan.pdf" on disk; the call is idempotent, so repeating
                    // it on fileName each pass is harmless.
                    fileName = getFileNameByIgnoreExtension(fileName);
                    dirFileNameList.add(fileName);
                    LOG.info("getUploadRemoteFileFieldInfo,fileArr_is_null,fileName={},fileInfo.name={}", fileName, getFileNameByIgnoreExtension(fileInfo.getFileName()));
                    if (StringUtils.equals(getFileNameByIgnoreExtension(fileInfo.getFileName()), fileName)) {
                        return fileInfo;
                    }
                }
            } else {
                for (File file : fileArr) {
                    fileName = getFileNameByIgnoreExtension(fileName);
                    LOG.info("getUploadRemoteFileFieldInfo,fileName={},file.name={}", fileName, getFileNameByIgnoreExtension(file.getName()));
                    dirFileNameList.add(fileName);
                    if (StringUtils.equals(fileName, getFileNameByIgnoreExtension(file.getName()))) {
                        // When the directory already has files, only the matching file is uploaded
                        // instead of the whole extract.
                        List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = uploadTempFile(Collections.singletonList(file));
                        return CollectionUtils.isEmpty(fileInfoList) ? null : fileInfoList.get(0);
                    }
                }
            }
            LOG.info("getUploadRemoteFileFieldInfo_start,dirFileNameList={}", dirFileNameList);
        }
        // Reaching here means no file matched after normalization, or the directory could not be
        // created; the caller gets a FAIL_501 business error naming the file and directory.
        String errMsg = "not find fileName:" + fileName + " in dir:" + childFileDir;
        throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), errMsg));
    }

    /**
     * Despite its name, this keeps the extension and only lowercases it: "Photo.JPG" becomes
     * "Photo.jpg", "a.b.TXT" becomes "a.b.txt", while "README" and ".ENV" (dot at index 0) are
     * returned unchanged. A null name throws.
     */
    public static String getFileNameByIgnoreExtension(String fileName) {
        int idx = fileName.lastIndexOf(".");
        if (idx > 0) {
            return fileName.substring(0, fileName.lastIndexOf(".")) + fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
        }
        return fileName;
    }

    /**
     * 获取文件本地解压路径
     */
    public static String getUnzipFilePath(String zipFileName, String scene) {
        // Only scene is mandatory; an empty zipFileName is allowed and makes the method return the
        // scene directory.
        if (StringUtils.isEmpty(scene)) {
            throw new HDTCBizException("getUnzipFilePath zipFileName or scene not can empty.");
        }
        String baseDir = FileUtils.generateLocalPath() + File.separator + FILE_PATH;
        String sceneDir = baseDir + File.separator + scene;
        // The scene directory must stay under base and differ from it after normalization, which
        // rejects scenes like "..", "." or names that climb out with separators.
        if (!isInDir(sceneDir, baseDir) || toNormalizedPath(sceneDir).equals(toNormalizedPath(baseDir))) {
            throw new HDTCBizException("getUnzipFilePath scene is invalid.");
        }
        if (StringUtils.isNotEmpty(zipFileName)) {
            // The zip directory is named after the text before the first dot: "emp.2024.zip" gives
            // "emp", and a name without a dot is used whole.
            String[] fileZipNameArr = zipFileName.split("\\.");
            String unzipDir;
            if (fileZipNameArr.length > 1) {
                unzipDir = sceneDir + File.separator + fileZipNameArr[0];
            } else {
                unzipDir = sceneDir + File.separator + zipFileName;
            }
            // Guards the zip-derived segment; "zip" of ".." leaves the scene directory after
            // normalization and is rejected, while a result equal to sceneDir is still accepted.
            if (!isInDir(unzipDir, sceneDir)) {
                throw new HDTCBizException("getUnzipFilePath zipFileName is invalid.");
            }
            return unzipDir;
        }
        return sceneDir;
    }

    /**
     * Absolute plus normalize resolves "." and ".." segments lexically; symbolic links are not
     * followed.
     */
    private static Path toNormalizedPath(String path) {
        return Paths.get(path).toAbsolutePath().normalize();
    }

    /**
     * Path.startsWith compares whole name elements, so "/base/fileimportX" is not inside
     * "/base/fileimport"; a path equal to dir counts as inside, which is why callers add a
     * separate equality check.
     */
    private static boolean isInDir(String path, String dir) {
        return toNormalizedPath(path).startsWith(toNormalizedPath(dir));
    }

    /**
     * Returns the top-level entry whose name, after extension lowercasing, equals fileName
     * exactly; fileName itself is not normalized, so "Doc.PDF" on disk matches "Doc.pdf" but not
     * "Doc.PDF". Returns null when the directory is missing or nothing matches.
     */
    public static File getFileInfo(String zipFileName, String scene, String fileName, Object pkId) {
        String unzipFilePath = getUnzipFilePath(zipFileName, scene);
        if (pkId != null) {
            unzipFilePath = unzipFilePath + File.separator + pkId;
        }
        File dirFile = new File(unzipFilePath);
        if (dirFile.exists() && dirFile.isDirectory()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return null;
            }
            for (File childFile : childFileArr) {
                String sourceFileName = getFileNameByIgnoreExtension(childFile.getName());
                LOG.info("FileImportUtils.getFileInfo,sourceFileName={},fileName={},file.name={}", sourceFileName, fileName, childFile.getName());
                if (StringUtils.equals(sourceFileName, fileName)) {
                    return childFile;

                }
            }
        }
        return null;
    }

    /**
     * 上传文件到临时路径
     *
     * @param fileList 文件列表
     * @return 临时文件信息列表
     */
    public static synchronized List<FileImportFileFieldInfoBo.FileInfo> uploadTempFile(List<File> fileList) {
        List<FileImportFileFieldInfoBo.FileInfo> tmpFileImportFieldInfoList = new ArrayList<>(10);
        InputStream subFileInput;
        String domainContextUrl = UrlService.getDomainContextUrl();
        for (File file : fileList) {
            subFileInput = null;
            String tempFileUrl;
            try {
                subFileInput = Files.newInputStream(Paths.get(file.getAbsolutePath()));
                // Each file is stored in the common temp file cache under its on-disk name, and
                // the stream is closed in the finally block whether or not the save succeeds.
                tempFileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), subFileInput, 28800);
            } catch (IOException e) {
                LOG.error(e);
                throw new HDTCBizException(file.getName() + ",uploadTempFile,io,exception.");
            } finally {
                safeClose(subFileInput);
            }
            if (StringUtils.isEmpty(tempFileUrl)) {
                throw new HDTCBizException(file.getName() + ",of,temp,url,is,empty.");
            }
            FileImportFileFieldInfoBo.FileInfo fileInfo = new FileImportFileFieldInfoBo.FileInfo();
            // The stored FileInfo name has its extension lowercased and the temp URL is made
            // absolute by prefixing the domain context URL, so callers match names the same way
            // getUploadRemoteFileFieldInfo does.
            fileInfo.setFileName(getFileNameByIgnoreExtension(file.getName()));
            fileInfo.setSize(file.length());
            fileInfo.setTemUrl(domainContextUrl + "/" + tempFileUrl);
            tmpFileImportFieldInfoList.add(fileInfo);
            LOG.info("uploadTempFile,file.getFileName={},fileInfo.getFileName={}", file.getName(), fileInfo.getFileName());
        }
        return tmpFileImportFieldInfoList;
    }

    /**
     * A close failure is not swallowed: it is logged and rethrown as HDTCBizException.
     */
    public static void safeClose(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.error(e);
                throw new HDTCBizException("safeClose is ioexception.");
            }
        }
    }

    /**
     * 删除附件面板所有文件
     *
     * @param attachmentPanelAp 附件面板
     */
    public static void removeAllFileInPanel(AttachmentPanel attachmentPanelAp) {
        // A null panel or an empty attachment list is a no-op; otherwise each attachment map from
        // getAttachmentData is passed to remove.
        if (attachmentPanelAp == null) {
            return;
        }
        List<Map<String, Object>> attachmentDataList = attachmentPanelAp.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentDataList)) {
            for (Map<String, Object> map : attachmentDataList) {
                attachmentPanelAp.remove(map);
            }
        }
    }

    /**
     * 获取文件导入的excel临时表结果数据
     *
     * @param inputStreamContent  文件内容
     * @param fileImportConfigBo  导入配置
     * @return 结果数据
     */
    public static Map<String, Object> getFileImportExcelTempInfoMap(InputStream inputStreamContent,
                                                                    FileImportConfigBo fileImportConfigBo) {
        // On null input the returned map is empty and has neither the sceneNumber nor the
        // fileImportExcelTempBeanList key, so callers must handle missing keys.
        Map<String, Object> retMap = new HashMap<>(16);
        List<FileImportExcelTempBean> fileImportExcelTempBeanList = new ArrayList<>(10);
        if (inputStreamContent == null) {
            return retMap;
        }
        // Both the caller's stream and the workbook are closed by try-with-resources; XSSFWorkbook
        // accepts only the xlsx format, and only the first sheet is read.
        try (InputStream inputStream = inputStreamContent;
             Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> idxMap = new HashMap<>(16);
            // 利用特殊编号作为主键
            String sceneInfo = fileImportConfigBo.getConfigNumber() + "." + "specialide";
            LOG.info("getFileImportExcelTempInfoMap,sceneInfo={}", sceneInfo);
            Set<String> notDataKeySet = ImmutableSet.of(sceneInfo, "zipname", "filename");
            LinkedHashMap<Integer, String> dataKeyFieldMap = new LinkedHashMap<>(16);
            // Sheet layout: index 0 holds the "name#number" scene cell, index 2 the header of
            // field numbers, indexes 1 and 3 are skipped, and data starts at index 4; missing rows
            // are skipped.
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                if (i == 0) {
                    buildAndValidSceneNum(fileImportConfigBo, retMap, row);
                }
                // 组装属性业务字段和标准字段对应关系, 组装特殊字段的Idx
                if (i == 2) {
                    getNumHeader(idxMap, notDataKeySet, dataKeyFieldMap, i, row);
                }
                // 从第5行开始为数据行
                if (i >= 4) {
                    // If the header row had no sub-scene column, every data row is skipped and the
                    // result list is empty rather than an error.
                    Integer subSceneNumIdx = idxMap.get(sceneInfo);
                    if (subSceneNumIdx == null) {
                        continue;
                    }
                    FileImportExcelTempBean fileImportExcelTempBean = getFileImportExcelTempBean(fileImportConfigBo, idxMap, dataKeyFieldMap, i, row);
                    if (fileImportExcelTempBean != null) {
                        fileImportExcelTempBeanList.add(fileImportExcelTempBean);
                    }
                }
            }
            retMap.put("fileImportExcelTempBeanList", fileImportExcelTempBeanList);
        } catch (Exception exception) {
            LOG.error("getFileImportExcelTempInfoMap is exception, getConfigName=" + fileImportConfigBo.getConfigName(), exception);
            throw new HDTCBizException(exception.getMessage());
        }
        return retMap;
    }

    private static FileImportExcelTempBean getFileImportExcelTempBean(FileImportConfigBo fileImportConfigBo
            , Map<String, Integer> idxMap, LinkedHashMap<Integer, String> dataKeyFieldMap, int i, Row row) {
        if (fileImportConfigBo == null) {
            return null;
        }
        // Rows whose sub-scene cell is absent return null and are dropped by the caller, so a
        // blank key column silently excludes a row.
        String sceneInfo = fileImportConfigBo.getConfigNumber() + "." + "specialide";
        Cell cell = row.getCell(idxMap.get(sceneInfo));
        if (cell == null) {
            if (i == 0) {
                LOG.info("getFileImportExcelTempBean cell is null,sceneInfo={},idxMap={},idxMap.get(sceneInfo)={}", sceneInfo, idxMap, idxMap.get(sceneInfo));
                throw new HDTCBizException(FileImportTipsEnum.EXCEL_SCENE_FORMAT_ERROR.getInfo());
            }
            return null;
        }
        Cell sceneCell = row.getCell(idxMap.get(sceneInfo));
        String subSceneNum = sceneCell != null ? sceneCell.getStringCellValue() : "";
        // 组装文件信息（表头没有该列时按空单元格处理）
        Cell zipFileCell = idxMap.containsKey("zipname") ? row.getCell(idxMap.get("zipname")) : null;
        String zipName = zipFileCell != null ? zipFileCell.getStringCellValue() : "";
        Cell fileNameCell = idxMap.containsKey("filename") ? row.getCell(idxMap.get("filename")) : null;
        String fileName = fileNameCell != null ? fileNameCell.getStringCellValue() : "";
        Boolean isNotInZip = Boolean.FALSE;
        // A file name without a dot is marked as not in the zip; otherwise only the extension is
        // lowercased, so "Scan.PDF" becomes "Scan.pdf".
        if (StringUtils.isNotEmpty(fileName)) {
            int idx = fileName.lastIndexOf(".");
            if (idx < 0) {
                isNotInZip = Boolean.TRUE;
            } else {
                fileName = fileName.substring(0, idx) + "." + fileName.substring(idx + 1).toLowerCase();
            }
        } else {
            // 未填写文件名时生成随机文件名，并视为不在压缩包中
            fileName = getUuIdStr() + ".zip";
            isNotInZip = Boolean.TRUE;
        }
        if (StringUtils.isEmpty(zipName)) {
            zipName = "";
        }
        FileImportExcelTempBean fileImportExcelTempBean = new FileImportExcelTempBean(subSceneNum
                , zipName, fileName);
        // rowNum is 1-based, matching the Excel row number: sheet index 4 is stored as row 5 and
        // later becomes part of the composite key.
        fileImportExcelTempBean.setRowNum(i + 1);
        fileImportExcelTempBean.setSceneNumber(fileImportConfigBo.getConfigNumber());
        fileImportExcelTempBean.setSceneName(fileImportConfigBo.getConfigName());
        fileImportExcelTempBean.setNotInZip(isNotInZip);
        // 组装业务数据
        buildDataKeyFieldMap(dataKeyFieldMap, row, fileImportExcelTempBean, fileImportConfigBo);
        return fileImportExcelTempBean;
    }

    /**
     * Random UUID with the hyphens removed, giving 32 hex characters.
     */
    private static String getUuIdStr() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 构建和校验功能场景编码
     *
     * @param fileImportConfigBo 导入配置
     * @param retMap             结果数据
     * @param row                首行
     */
    private static void buildAndValidSceneNum(FileImportConfigBo fileImportConfigBo, Map<String, Object> retMap, Row row) {
        // The scene text is read from the first cell, falling back to the second when the first is
        // missing.
        Cell cell = row.getCell(0);
        if (cell == null) {
            cell = row.getCell(1);
        }
        String cellValue = cell.getStringCellValue();
        if (StringUtils.isEmpty(cellValue)) {
            throw new HDTCBizException(FileImportTipsEnum.EXCEL_SCENE_FORMAT_ERROR.getInfo());
        }
        // The text must split on "#" into exactly two parts: "Employee#EMP01" passes against
        // config number EMP01, while "Employee", "a#b#c" or "Employee#EMP02" throw. The mismatch
        // message shows the selected and the found scene, each as name(number).
        String[] sceneInfoArr = cellValue.split("#");
        if (ObjectUtils.isEmpty(sceneInfoArr) || sceneInfoArr.length != 2) {
            throw new HDTCBizException(FileImportTipsEnum.EXCEL_SCENE_FORMAT_ERROR.getInfo());
        }
        if (!StringUtils.equals(sceneInfoArr[1].trim(), fileImportConfigBo.getConfigNumber().trim())) {
            throw new HDTCBizException(MessageFormat.format(FileImportTipsEnum.EXCEL_WITH_SELECT_SCENE_ERROR.getInfo(), fileImportConfigBo.getConfigName() + "(" + fileImportConfigBo.getConfigNumber() + ")", (sceneInfoArr[0].trim() + "(" + sceneInfoArr[1].trim() + ")")));
        }
        // On success the result map gets sceneNumber mapped to a one-entry immutable map of config
        // number to config name.
        retMap.put("sceneNumber"
                , ImmutableMap.of(fileImportConfigBo.getConfigNumber(), fileImportConfigBo.getConfigName()));
    }

    /**
     * Linear search of the config key fields by full field number; null means the column is not a
     * key field, so the caller falls back to the cell type.
     */
    private static Class<?> dataType(FileImportConfigBo fileImportConfigBo, String dataKeyFieldNumber) {
        LinkedHashSet<FileImportFieldBo> keyFieldSet = fileImportConfigBo.getKeyFieldSet();
        for (FileImportFieldBo fileImportFieldBo : keyFieldSet) {
            if (StringUtils.equals(dataKeyFieldNumber, fileImportFieldBo.getFullFiledNumber())) {
                return fileImportFieldBo.getDataType();
            }
        }
        return null;
    }

    /**
     * Fills the bean's own data map in place, using the header index map from getNumHeader to name
     * each column; columns without a header key are read but not stored.
     */
    private static void buildDataKeyFieldMap(LinkedHashMap<Integer, String> dataKeyFieldMap, Row row
            , FileImportExcelTempBean fileImportExcelTempBean, FileImportConfigBo fileImportConfigBo) {
        // 业务数据键值对
        LinkedHashMap<String, Object> dataMap = fileImportExcelTempBean.getDataMap();
        int lastCellNum = row.getLastCellNum();
        for (int j = 0; j < lastCellNum; j++) {
            Cell cell = row.getCell(j);
            if (cell == null) {
                continue;
            }
            Object cellValue = null;
            Class<?> dataType = dataType(fileImportConfigBo, dataKeyFieldMap.get(j));
            // 判断是不是日期类型
            if (dataType != null && StringUtils.equals(dataType.getName(), "java.util.Date")) {
                try {
                    cellValue = DateTimeUtils.format(cell.getDateCellValue(), "yyyy-MM-dd HH:mm:ss.SSS");
                } catch (Exception exception) {
                    cellValue = cell.getStringCellValue();
                }
            } else {
                // STRING cells become String values and NUMERIC cells become Double (1001 is
                // stored as 1001.0); boolean, formula and blank cells leave the value null, which
                // is still stored for a keyed column.
                switch (cell.getCellType()) {
                    case STRING:
                        cellValue = cell.getStringCellValue();
                        break;
                    case NUMERIC:
                        cellValue = cell.getNumericCellValue();
                        break;
                    default:
                        break;
                }
            }
            String dataKeyField = dataKeyFieldMap.get(j);
            if (StringUtils.isNotEmpty(dataKeyField)) {
                dataMap.put(dataKeyField, cellValue);
            }
        }
    }

    /**
     * 构建表头字段索引
     *
     * @param idxMap            特殊字段项存储
     * @param notDataKeySet     非标准属性字段
     * @param dataKeyFieldMap   标准属性字段
     * @param i                 行号
     * @param row               行
     */
    private static void getNumHeader(Map<String, Integer> idxMap, Set<String> notDataKeySet
            , LinkedHashMap<Integer, String> dataKeyFieldMap, int i, Row row) {
        // Every header text is mapped to its column index, with a later duplicate replacing an
        // earlier one; all columns except the three structural ones and "failMsg" become data keys
        // by index; a missing cell between filled columns is skipped. The i == 2 check repeats
        // the caller's condition.
        int lastCellNum = row.getLastCellNum();
        if (i == 2) {
            for (int j = 0; j < lastCellNum; j++) {
                Cell cell = row.getCell(j);
                if (cell == null) {
                    continue;
                }
                String cellValue = cell.getStringCellValue();
                idxMap.put(cellValue, j);
                if (!notDataKeySet.contains(cellValue)
                        && !StringUtils.equals("failMsg", cellValue)) {
                    dataKeyFieldMap.put(j, cellValue);
                }
            }
        }
    }

    /**
     * Same header scan without filtering; LinkedHashMap keeps first-seen column order, while a
     * duplicate header takes the index of its last occurrence. A missing cell is skipped.
     */
    public static LinkedHashMap<String, Integer> getHeaderNumIdxMap(Row row) {
        LinkedHashMap<String, Integer> headerNumIdxMap = new LinkedHashMap<>(16);
        int lastCellNum = row.getLastCellNum();
        for (int j = 0; j < lastCellNum; j++) {
            Cell cell = row.getCell(j);
            if (cell == null) {
                continue;
            }
            String cellValue = cell.getStringCellValue();
            headerNumIdxMap.put(cellValue, j);
        }
        return headerNumIdxMap;
    }

    /**
     * 解压zip文件
     *
     * @param allZipFileInfoList 附件信息列表
     * @param configNumber       配置编码
     * @param pkId               数据pkId
     */
    public static void fileImportUnZip(List<FileImportAttachmentInfo> allZipFileInfoList, String configNumber, Object pkId) {
        // Only attachment names ending in ".zip", case-sensitive, are processed; each record's
        // previous extract is deleted before extraction so stale files do not mix with the new
        // ones.
        for (FileImportAttachmentInfo fileImportAttachmentInfo : allZipFileInfoList) {
            if (!fileImportAttachmentInfo.getFileName().endsWith(".zip")) {
                continue;
            }
            FileImportUtils.deleteLocalDirFile(configNumber, FileImportFileNameUtils.getFilePrefixName(fileImportAttachmentInfo.getFileName()), pkId);
            FileImportUtils.unzipFileToLocal(fileImportAttachmentInfo.getFileUrl(), configNumber
                    , FileImportFileNameUtils.getFilePrefixName(fileImportAttachmentInfo.getFileName()), pkId);
        }
    }

    /**
     * 组装所有行对应的文件信息
     *
     * @param fileImportConfigBo            导入配置
     * @param allChildFileInfoList          结果文件信息列表
     * @param excelFileImportAttachmentInfo Excel附件信息
     * @param fileImportExcelTempBeanList   Excel行数据
     * @param pkId                          数据pkId
     */
    public static void buildAllChildFileInfoList(FileImportConfigBo fileImportConfigBo
            , List<FileImportFileFieldInfoBo.FileInfo> allChildFileInfoList
            , FileImportAttachmentInfo excelFileImportAttachmentInfo
            , List<FileImportExcelTempBean> fileImportExcelTempBeanList, Object pkId) {
        // defFileComma is the separator used for both the lookup keys here and the composite names
        // built in buildChildFileInfo.
        String defFileComma = fileImportConfigBo.getDefFileComma();
        for (FileImportExcelTempBean fileImportExcelTempBean : fileImportExcelTempBeanList) {
            // The directory is listed again for every row; rows with an empty zip name list the
            // scene/pkId directory instead.
            List<FileImportFileFieldInfoBo.FileInfo> childFileInfoList = getChildFileInfoList(
                    fileImportConfigBo.getConfigNumber(), fileImportExcelTempBean.getZipFileName(), pkId);
            // 除Excel外的所有文件列表
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = childFileInfoList.stream().
                    filter(childFileInfo -> !StringUtils.equals(excelFileImportAttachmentInfo.getFileName(), childFileInfo.getFileName()))
                    .collect(Collectors.toList());
            LinkedHashMap<String, FileImportFileFieldInfoBo.FileInfo> fileInfoLinkedHashMap = new LinkedHashMap<>(16);
            // Keys are zip name, separator and normalized file name, so a row naming "Scan.PDF" in
            // zip "emp" with separator "#" looks up "emp#Scan.pdf"; if two files normalize to the
            // same key, the later one wins.
            fileInfoList.forEach(childFileInfo -> fileInfoLinkedHashMap.put(childFileInfo.getZipName() + defFileComma
                    + getFileNameByIgnoreExtension(childFileInfo.getFileName()), childFileInfo));
            // 组装文件除Excel外的信息列表
            String zipFileName = fileImportExcelTempBean.getZipFileName();
            String fileName = fileImportExcelTempBean.getFileName();
            FileImportFileFieldInfoBo.FileInfo fileInfo = getFileInfoByZipAndFileName(fileImportExcelTempBean, fileInfoLinkedHashMap, zipFileName, fileName, defFileComma);
            // Exactly one FileInfo is appended per row, whether or not its file was found.
            allChildFileInfoList.add(buildChildFileInfo(fileImportExcelTempBean, fileInfo, fileImportConfigBo));
        }
    }

    private static FileImportFileFieldInfoBo.FileInfo getFileInfoByZipAndFileName(FileImportExcelTempBean fileImportExcelTempBean
            , LinkedHashMap<String, FileImportFileFieldInfoBo.FileInfo> fileInfoLinkedHashMap
            , String zipFileName, String fileName, String defFileComma) {
        // A missed key yields a fresh FileInfo marked not in the zip; ".zip" is appended to the
        // zip name when the bean reports the name lacks a suffix.
        String fileNameFormat = getFileNameByIgnoreExtension(fileName);
        FileImportFileFieldInfoBo.FileInfo fileInfo = fileInfoLinkedHashMap.get(zipFileName + defFileComma + fileNameFormat);
        if (fileInfo == null) {
            // 没有找到则视为文件不存在于zip中
            if (StringUtils.isNotEmpty(fileImportExcelTempBean.getZipFileName()) && fileImportExcelTempBean.getZipFileNotSuffix()) {
                fileInfo = new FileImportFileFieldInfoBo.FileInfo(fileImportExcelTempBean.getZipFileName() + ".zip", fileImportExcelTempBean.getFileName());
            } else {
                fileInfo = new FileImportFileFieldInfoBo.FileInfo(fileImportExcelTempBean.getZipFileName(), fileImportExcelTempBean.getFileName());
            }
            fileInfo.setExistInZip(Boolean.FALSE);
        } else {
            // 写回Excel中记录的原始文件名
            fileInfo.setFileName(fileName);
        }
        return fileInfo;
    }

    private static FileImportFileFieldInfoBo.FileInfo buildChildFileInfo(FileImportExcelTempBean fileImportExcelTempBean
            , FileImportFileFieldInfoBo.FileInfo fileInfo, FileImportConfigBo fileImportConfigBo) {
        String fileName = fileInfo.getFileName();
        fileInfo.setSourceFileName(fileName);
        LinkedHashMap<String, Object> dataMap = fileImportExcelTempBean.getDataMap();
        LinkedHashSet<FileImportFieldBo> keyFieldSet = fileImportConfigBo.getKeyFieldSet();
        // 组装 子场景编码 + 关键字段值 + 行号 + 文件名，以约定分隔符分隔
        StringBuilder dataKeyFieldSb = new StringBuilder(fileImportExcelTempBean.getSubSceneNum());
        String defFileComma = fileImportConfigBo.getDefFileComma();
        // 使用约定下的符号
        dataKeyFieldSb.append(defFileComma);
        // When the row has no business data, no key segments are added, so sub-scene S1, row 5 and
        // file a.pdf with separator "#" give "S1#5#a.pdf".
        if (!ObjectUtils.isEmpty(dataMap)) {
            for (FileImportFieldBo fileImportFieldBo : keyFieldSet) {
                String fullFiledNumber = fileImportFieldBo.getFullFiledNumber();
                Object keyFieldValue = dataMap.get(fullFiledNumber);
                if (ObjectUtils.isEmpty(keyFieldValue)) {
                    keyFieldValue = "NULL";
                }
                dataKeyFieldSb.append(keyFieldValue)
                        .append(defFileComma);
            }
        }
        if (StringUtils.isNotEmpty(fileName)) {
            fileName = getFileNameByIgnoreExtension(fileName);
        }
        dataKeyFieldSb.append(fileImportExcelTempBean.getRowNum()).append(defFileComma)
                .append(fileName);
        // Rows flagged as not in the zip get an empty source file name; others keep the
        // extension-normalized name.
        fileInfo.setSourceFileName(fileImportExcelTempBean.getNotInZip() ? "" : fileName);
        // 文件名写为组装后的数据标识
        fileInfo.setFileName(dataKeyFieldSb.toString());
        fileInfo.setRowNum(fileImportExcelTempBean.getRowNum());
        // Mirrors the not-found branch above so both matched and missing files report the zip name
        // with ".zip" when the row's zip name had no suffix.
        if (StringUtils.isNotEmpty(fileImportExcelTempBean.getZipFileName()) && fileImportExcelTempBean.getZipFileNotSuffix()) {
            fileInfo.setZipName(fileImportExcelTempBean.getZipFileName() + ".zip");
        }
        return fileInfo;
    }
}
