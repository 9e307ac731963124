/*
 * Working replacement of the base library's file helper. Local files live in one work folder,
 * named by the system property hrcc.files.dir (default ./data/files); a bare file name (no folder
 * part) given to writeStr2File, toZip or uploadFile is taken in that folder. Uploads are kept under
 * <work folder>/upload/<uploadId>/ and are also put in the platform's temp-file cache so that
 * clientUrl can be read back with getCacheContentFromTempUrl. Downloads (from the temp-file cache
 * or the attachment file service) land in <work folder>/tmp/<id>/.
 */
package kd.hdtc.hrdbs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class FileUtils {

    /**
     * 本地工作目录（不存在时创建），绝对路径
     */
    public static String generateLocalPath() {
        File dir = new File(System.getProperty("hrcc.files.dir", "./data/files")).getAbsoluteFile().toPath().normalize().toFile();
        checkAndCreateDir(dir.getPath());
        return dir.getPath();
    }

    /**
     * 目录不存在时创建（含上级目录）
     */
    public static void checkAndCreateDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new HDTCBizException("cannot create folder " + dirPath);
        }
    }

    /**
     * 把文本（UTF-8）追加到 dir/fileName；dir 为空时用本地工作目录；文件不存在时创建
     */
    public static void writeStr2File(String dir, String fileName, String content) {
        File file = new File(dir == null || dir.isEmpty() ? generateLocalPath() : dir, fileName);
        checkAndCreateDir(file.getAbsoluteFile().getParent());
        try {
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new HDTCBizException("cannot write " + file + ": " + e.getMessage());
        }
    }

    /**
     * 文件 dir/fileName（dir 为空时用本地工作目录）；目录与空文件不存在时创建
     */
    public static File createFile(String dir, String fileName) {
        File file = new File(dir == null || dir.isEmpty() ? generateLocalPath() : dir, fileName);
        checkAndCreateDir(file.getAbsoluteFile().getParent());
        try {
            if (!file.exists() && !file.createNewFile()) {
                throw new HDTCBizException("cannot create " + file);
            }
        } catch (IOException e) {
            throw new HDTCBizException("cannot create " + file + ": " + e.getMessage());
        }
        return file;
    }

    /**
     * 把一个文件压缩为 zip（条目名为源文件名）
     */
    public static void toZip(String srcFileName, String zipFileName) {
        File source = local(srcFileName);
        File zip = local(zipFileName);
        checkAndCreateDir(zip.getAbsoluteFile().getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(source)) {
            out.putNextEntry(new ZipEntry(source.getName()));
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            out.closeEntry();
        } catch (IOException e) {
            throw new HDTCBizException("cannot zip " + source + " into " + zip + ": " + e.getMessage());
        }
    }

    /**
     * 上传本地文件 localPath（为空时取工作目录下的 fileName），返回 uploadId、serverUrl（文件服务中的
     * 相对路径）与 clientUrl（临时文件下载 URL）
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) {
        File source = localPath == null || localPath.isEmpty() ? local(fileName) : new File(localPath);
        if (!source.isFile()) {
            throw new HDTCBizException("file to upload not found: " + source);
        }
        String name = fileName == null || fileName.isEmpty() ? source.getName() : new File(fileName).getName();
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        String serverUrl = "upload/" + uploadId + "/" + name;
        File target = new File(generateLocalPath(), serverUrl);
        checkAndCreateDir(target.getParent());
        String clientUrl;
        try (InputStream in = new FileInputStream(source)) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            clientUrl = TempFileCacheDownloadable.saveAsUrl(name, in);
        } catch (IOException e) {
            throw new HDTCBizException("cannot upload " + source + ": " + e.getMessage());
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("uploadId", uploadId);
        result.put("serverUrl", serverUrl);
        result.put("clientUrl", clientUrl);
        return result;
    }

    /**
     * 删除文件；目录连同其内容一起删除
     */
    public static void deleteLocalFile(File file) {
        File[] children = file == null ? null : file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteLocalFile(children[i]);
        }
        if (file != null && file.exists() && !file.delete()) {
            throw new HDTCBizException("cannot delete " + file);
        }
    }

    /**
     * 把文本插到文件开头；文件不存在时创建
     */
    public static void insertContentBeforeFile(String filePath, String content) {
        File file = new File(filePath);
        checkAndCreateDir(file.getAbsoluteFile().getParent());
        try {
            byte[] old = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            byte[] head = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[head.length + old.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(old, 0, all, head.length, old.length);
            Files.write(file.toPath(), all);
        } catch (IOException e) {
            throw new HDTCBizException("cannot write " + file + ": " + e.getMessage());
        }
    }

    /**
     * 临时文件缓存中 URL 对应的内容，没有时为 null
     */
    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String tempUrl) {
        return TempFileCacheDownloadable.get(tempUrl);
    }

    /**
     * 读完流（UTF-8）为文本；不关闭流
     */
    public static String inputStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 下载临时文件缓存中的文件到本地临时目录，返回本地路径；缓存中没有时抛出异常
     */
    public static String downloadTempFile(String tempUrl) {
        TempFileCacheDownloadable.Content content = TempFileCacheDownloadable.get(tempUrl);
        if (content == null) {
            throw new HDTCBizException("temp file not found: " + tempUrl);
        }
        return copyToLocalTemp(content.getInputStream(), content.getFilename());
    }

    /**
     * 下载文件（临时文件 URL 或附件文件服务中的路径）到本地临时目录，文件名带 suffix，返回本地路径
     */
    public static String downloadFile(String url, String suffix) {
        TempFileCacheDownloadable.Content content = TempFileCacheDownloadable.get(url);
        if (content != null) {
            return copyToLocalTemp(content.getInputStream(), "download" + suffix);
        }
        File stored = new File(new File(generateLocalPath(), "attachment"), dealPath(url, null));
        if (!stored.isFile()) {
            throw new HDTCBizException("file not found: " + url);
        }
        try {
            return copyToLocalTemp(new FileInputStream(stored), "download" + suffix);
        } catch (IOException e) {
            throw new HDTCBizException("cannot read " + url + ": " + e.getMessage());
        }
    }

    /**
     * 解压 zip 到目录（条目不得越出目录）
     */
    public static void unzip(String zipPath, String destDir) {
        File dest = new File(destDir);
        checkAndCreateDir(destDir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dest, entry.getName());
                if (!target.toPath().normalize().startsWith(dest.toPath().normalize())) {
                    throw new HDTCBizException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    checkAndCreateDir(target.getPath());
                } else {
                    checkAndCreateDir(target.getParent());
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new HDTCBizException("cannot unzip " + zipPath + ": " + e.getMessage());
        }
    }

    /**
     * 文件后缀（不含点），没有后缀时为空串
     */
    public static String getFileSuffix(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * 文件服务路径：下载 URL（...path=编码后的路径）取出并解码其路径，其余原样返回；type 为文件服务类别
     */
    public static String dealPath(String fileId, String type) {
        if (fileId == null) {
            return null;
        }
        int at = fileId.indexOf("path=");
        if (at < 0) {
            return fileId;
        }
        String path = fileId.substring(at + "path=".length());
        int end = path.indexOf('&');
        try {
            return URLDecoder.decode(end < 0 ? path : path.substring(0, end), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HDTCBizException(e.getMessage());
        }
    }

    private static String copyToLocalTemp(InputStream in, String fileName) {
        File target = new File(new File(generateLocalPath(), "tmp/" + UUID.randomUUID().toString().replace("-", "")),
                new File(fileName).getName());
        checkAndCreateDir(target.getParent());
        try (InputStream source = in) {
            Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new HDTCBizException("cannot download " + fileName + ": " + e.getMessage());
        }
        return target.getPath();
    }

    private static File local(String fileName) {
        File file = new File(fileName);
        return file.isAbsolute() || file.getParent() != null ? file : new File(generateLocalPath(), fileName);
    }
}
