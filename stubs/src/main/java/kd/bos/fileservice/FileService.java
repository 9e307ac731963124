/*
 * Stand-in for the host platform's file service: files kept under <files dir>/<service>/<path>.
 * An upload to a taken path is renamed (name_1.ext, ...) when the item asks for a new file,
 * otherwise it replaces the old one; upload returns the stored paths.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.hdtc.hrdbs.common.util.FileUtils;

public class FileService {

    private final String service;

    public FileService(String service) {
        this.service = service;
    }

    public List<String> upload(FileItem[] items) {
        List<String> paths = new ArrayList<>(items.length);
        for (FileItem item : items) {
            String path = item.getPath();
            File file = file(path);
            for (int i = 1; item.isCreateNewFileWhenExists() && file.exists(); i++) {
                int dot = item.getPath().lastIndexOf('.');
                path = dot > item.getPath().lastIndexOf('/') ? item.getPath().substring(0, dot) + "_" + i + item.getPath().substring(dot)
                        : item.getPath() + "_" + i;
                file = file(path);
            }
            FileUtils.checkAndCreateDir(file.getParent());
            try {
                Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new KDBizException("cannot store " + path + ": " + e.getMessage());
            }
            paths.add(path);
        }
        return paths;
    }

    public boolean exists(String path) {
        return path != null && file(path).isFile();
    }

    public void delete(String path) {
        if (exists(path) && !file(path).delete()) {
            throw new KDBizException("cannot delete " + path);
        }
    }

    private File file(String path) {
        File root = new File(FileUtils.generateLocalPath(), service);
        File file = new File(root, path);
        if (!file.toPath().normalize().startsWith(root.toPath().normalize())) {
            throw new KDBizException("path outside the file service: " + path);
        }
        return file;
    }
}
