/*
 * Binds the sub-task entity service interface to the hrcc_fileimportsubtask entity; all reads and
 * writes come from AbstractBaseEntityService.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 《附件导入子任务》serviceImpl
 */
public class FileImportSubTaskEntityServiceImpl extends AbstractBaseEntityService implements IFileImportSubTaskEntityService {

    public FileImportSubTaskEntityServiceImpl() {
        super("hrcc_fileimportsubtask");
    }
}
