/*
 * Stand-in for the host platform's cache factory: the common factory's temp-file cache, kept by
 * TempFileCacheDownloadable.
 */
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    /**
     * 临时文件缓存
     */
    public static class TempFileCache {

        /**
         * 保存流，返回下载 URL；timeout（秒）在本替身中不过期
         */
        public String saveAsUrl(String fileName, InputStream in, int timeout) {
            return TempFileCacheDownloadable.saveAsUrl(fileName, in);
        }
    }
}
