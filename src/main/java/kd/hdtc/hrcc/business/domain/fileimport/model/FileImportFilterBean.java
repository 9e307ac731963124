package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 *
 * 文件导入过滤Bean
 *
 */
public class FileImportFilterBean {
}
