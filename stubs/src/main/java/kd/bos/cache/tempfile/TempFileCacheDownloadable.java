/*
 * Stand-in for the host platform's temp-file cache, download side. A saved stream is kept as a
 * file under the folder named by the system property hrcc.tempfile.dir (default ./data/tempfile)
 * and addressed by a URL "tempfile/download.do?id=<id>"; get(url) gives its content back.
 */
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.exception.KDBizException;

public class TempFileCacheDownloadable {

    private static final String URL_PREFIX = "tempfile/download.do?id=";

    /**
     * 保存流到临时文件缓存，返回下载 URL
     */
    public static String saveAsUrl(String fileName, InputStream in) {
        String id = UUID.randomUUID().toString().replace("-", "");
        File dir = new File(cacheDir(), id);
        if (!dir.mkdirs()) {
            throw new KDBizException("cannot create temp file folder " + dir);
        }
        String name = fileName == null || fileName.trim().isEmpty() ? "file" : new File(fileName).getName();
        try {
            Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDBizException("cannot save temp file " + name + ": " + e.getMessage());
        }
        return URL_PREFIX + id;
    }

    /**
     * 按下载 URL 取缓存内容；URL 不是临时文件 URL 或文件不存在时返回 null
     */
    public static Content get(String url) {
        if (url == null) {
            return null;
        }
        int at = url.indexOf(URL_PREFIX);
        if (at < 0) {
            return null;
        }
        String id = url.substring(at + URL_PREFIX.length());
        int end = id.indexOf('&');
        id = end < 0 ? id : id.substring(0, end);
        if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.contains("..")) {
            return null;
        }
        File[] files = new File(cacheDir(), id).listFiles(File::isFile);
        return files == null || files.length == 0 ? null : new Content(files[0]);
    }

    private static File cacheDir() {
        return new File(System.getProperty("hrcc.tempfile.dir", "./data/tempfile"));
    }

    /**
     * 缓存中的一个文件
     */
    public static class Content {

        private final File file;

        public Content(File file) {
            this.file = file;
        }

        public String getFilename() {
            return file.getName();
        }

        public long getLength() {
            return file.length();
        }

        /**
         * 每次调用打开一个新流，由调用方关闭
         */
        public InputStream getInputStream() {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new KDBizException("temp file gone: " + file.getName());
            }
        }
    }
}
