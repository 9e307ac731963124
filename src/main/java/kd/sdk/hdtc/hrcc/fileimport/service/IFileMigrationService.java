/*
 * Defines the single call a migration handler implements: it receives a list of files and returns
 * a list of stored files.
 */
package kd.sdk.hdtc.hrcc.fileimport.service;

import java.util.List;

import kd.sdk.hdtc.hrcc.fileimport.model.FileInfo;

/**
 * 附件迁移上传插件：由全局配置的处理类实现（需无参构造），把送入的文件存入文件服务，
 * 返回的每个文件带送入时的 fileUid 与存储后的 fileId
 */
public interface IFileMigrationService {

    List<FileInfo> upload(List<FileInfo> fileInfoList);
}
