/*
 * Eager singleton with no fields of its own that passes the delimiter lookup on to the base-config
 * entity service obtained from ServiceFactory.
 */
package kd.hdtc.hrcc.business.common.service;

import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;

/**
 * 文件导入公共服务：读取文件导入的基础设置
 */
public class FileImportCommonService {

    private static final FileImportCommonService INSTANCE = new FileImportCommonService();

    private FileImportCommonService() {
    }

    public static FileImportCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * 组合文件名的分隔符（基础设置 file.import.delimiter.symbol，默认 @___@）
     */
    public String getFileImportFileComma() {
        // The service is looked up on every call and is not cached in the singleton.
        return ServiceFactory.getService(IHRCCBaseConfigEntityService.class).getFileImportFileComma();
    }
}
